/*
 * Handles a dialog click by dialing the stored number, and passes the label along as a name only
 * when the label differs from the number.
 */
package com.draredex.goongoon;

import android.content.DialogInterface;

class CallNumberDialogListener implements DialogInterface.OnClickListener {

    final CallLog callLog;
    final String number;
    final String label;

    CallNumberDialogListener(CallLog owner, String num, String lab)
    {
        callLog = owner;
        number = num;
        label = lab;
    }

    public void onClick(DialogInterface dialog, int which) {

        // A label equal to the number means there is no separate name, so the plain dial method is
        // used.
        if(number.equals(label))
        {
            callLog.helper.dialNumber(number);
            return;
        } else
        {
            callLog.helper.dialNumberNamed(number, label);
            return;
        }
    }
}
