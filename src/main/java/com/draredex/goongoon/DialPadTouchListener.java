package com.draredex.goongoon;

import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the cursor of the dial field and moves it to the end of the number on each touch.
 */
class DialPadTouchListener implements View.OnTouchListener {
    final DialPad dialPad;

    DialPadTouchListener(DialPad owner)
    {
        dialPad = owner;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        dialPad.dialField.setCursorVisible(true);
        // Every touch moves the cursor to the end of the number.
        Selection.setSelection(dialPad.dialField.getText(), dialPad.dialField.length());
        // Returning false lets the field still handle the touch.
        return false;
    }
}
