/*
 * A button handler that removes every call for the stored number from the call log and then closes
 * the dialog holding the button.
 */
package com.draredex.goongoon;

import android.app.Dialog;
import android.view.View;

class RemoveAllClickListener implements View.OnClickListener {
    final CallLog callLog;
    /**
     * Holds the value passed in as name; removeAllCalls receives it as is.
     */
    final String number;
    final Dialog dialog;


    RemoveAllClickListener(CallLog log, String name, Dialog d)
    {
        callLog = log;
        number  = name;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        callLog.removeAllCalls(number);
        dialog.dismiss();

    }
}
