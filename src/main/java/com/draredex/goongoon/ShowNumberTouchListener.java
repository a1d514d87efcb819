/*
 * On any touch of the dialed number field, shows the cursor and moves it to the end of the text.
 */
package com.draredex.goongoon;

import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;

class ShowNumberTouchListener implements View.OnTouchListener {
    final CommonCallControl control;


    ShowNumberTouchListener(CommonCallControl owner)
    {
        control = owner;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        control.dialedNumberField.setCursorVisible(true);
        Selection.setSelection(control.dialedNumberField.getText(), control.dialedNumberField.length());
        // Returning false leaves the touch unconsumed, so the field still handles it with its
        // normal touch behaviour.
        return false;
    }
}
