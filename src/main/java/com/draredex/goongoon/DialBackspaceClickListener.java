/*
 * Removes the character before the dial field's cursor and moves the cursor back one place.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

/**
 * Backspace: deletes the character just before the cursor of the dial field.
 */
class DialBackspaceClickListener implements View.OnClickListener {
    final DialPad dialPad;

    DialBackspaceClickListener(DialPad owner)
    {
        dialPad = owner;
    }

    public void onClick(View v)
    {
        EditText field = dialPad.dialField;
        String number = field.getText().toString();
        // At position 0 nothing is removed. Example: "1234" with the cursor at 2 becomes "134"
        // with the cursor at 1. setText moves the cursor, so it is set again afterwards.
        int pos = field.getSelectionStart();
        if(pos > 0)
        {
            field.setText(number.substring(0, pos - 1) + number.substring(pos));
            field.setSelection(pos - 1);
        }
    }
}
