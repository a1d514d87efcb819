/*
 * Shows the text cursor in the dialed number field when it is clicked.
 */
package com.draredex.goongoon;

import android.view.View;

class ShowNumberClickListener implements View.OnClickListener {
    final CommonCallControl control;

    ShowNumberClickListener(CommonCallControl owner)
    {
        control = owner;
    }

    public void onClick(View v)
    {
        control.dialedNumberField.setCursorVisible(true);
    }
}
