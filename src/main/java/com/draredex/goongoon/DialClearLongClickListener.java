package com.draredex.goongoon;

import android.view.View;

/**
 * Clears the dial field on a long press of the backspace key.
 */
class DialClearLongClickListener implements View.OnLongClickListener {
    final DialPad dialPad;

    DialClearLongClickListener(DialPad owner)
    {
        dialPad = owner;
    }

    public boolean onLongClick(View v)
    {
        dialPad.dialField.setText("");
        // Returning true consumes the press, so the backspace's click does not fire as well.
        return true;
    }
}
