package com.draredex.goongoon;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the call options and opens the add-friend dialog for the row's number.
 */
class AddFriendOptionClickListener implements View.OnClickListener {
    final CallLog callLog;
    final String name;
    final String number;
    final Dialog dialog;

    AddFriendOptionClickListener(CallLog log, String nam, String num, Dialog d)
    {
        callLog = log;
        name = nam;
        number = num;
        dialog = d;
    }

    @Override
    public void onClick(View v) {
        // The options dialog closes first, because showAddFriend builds a new dialog through the
        // same helper and the same dialog field.
        dialog.dismiss();
        callLog.showAddFriend(name, number);
    }
}
