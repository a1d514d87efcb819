/*
 * Cancels an input dialog on the call log screen: it hides the keyboard for the given field and
 * dismisses the screen's dialog without reading the field.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

class ClearInputClickListener implements View.OnClickListener {
    final CallLog callLog;
    final EditText input;


    ClearInputClickListener(CallLog owner, EditText ip)
    {
        callLog = owner;
        input = ip;
    }


    public void onClick(View view) {
        callLog.helper.hideKeyboard(input);
        callLog.dialog.dismiss();
    }
}
