/*
 * A button handler that removes a single call log entry, named by the stored string, and then
 * closes the dialog holding the button.
 */
package com.draredex.goongoon;

import android.app.Dialog;
import android.view.View;

class RemoveEntryClickListener implements View.OnClickListener {
    final CallLog callLog;
    /**
     * Holds the value passed in as name; removeEntry receives it as is.
     */
    final String number;
    final Dialog dialog;


    RemoveEntryClickListener(CallLog log, String name, Dialog d)
    {
        callLog = log;
        number = name;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        callLog.removeEntry(number);
        dialog.dismiss();

    }
}
