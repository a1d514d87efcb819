/*
 * When a dialog on the call log screen is dismissed, this posts a task to the UI thread that
 * reloads the call log.
 */
package com.draredex.goongoon;

import android.content.DialogInterface;

class DismissRefreshListener implements DialogInterface.OnDismissListener {
    final CallLog callLog;


    DismissRefreshListener(CallLog owner)
    {
        callLog = owner;
    }


    public void onDismiss(DialogInterface dialogInterface) {
        // runOnUiThread runs the task at once when already on the UI thread and queues it
        // otherwise.
        callLog.runOnUiThread(new DismissRefreshTask(this));
    }
}
