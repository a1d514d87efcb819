package com.draredex.goongoon;

import android.view.View;

/**
 * Makes the cursor of the dial field visible on click.
 */
class DialFieldClickListener implements View.OnClickListener {
    final DialPad dialPad;

    DialFieldClickListener(DialPad owner)
    {
        dialPad = owner;
    }

    public void onClick(View v)
    {
        // The cursor stays where the click put it.
        dialPad.dialField.setCursorVisible(true);
    }
}
