/*
 * Reads a name and a number from two dialog inputs, turns the number into a full extension and
 * asks the call log screen to add it as a friend. A five-digit number gets the user prefix put in
 * front. The result must then be nine digits long and must not be the user's own extension, or a
 * notice is shown instead. The dialog is dismissed on every path.
 */
package com.draredex.goongoon;

import android.view.View;
import android.widget.EditText;

class AddFriendClickListener implements View.OnClickListener {
    final CallLog callLog;
    final EditText numberInput;
    final EditText nameInput;


    AddFriendClickListener(CallLog owner, EditText numberIp, EditText nameIp)
    {
        callLog = owner;
        numberInput = numberIp;
        nameInput = nameIp;
    }


    public void onClick(View view) {
        String number;
        String name;
        String extLocal;
        boolean isNumberinDb;
        number = numberInput.getText().toString();
        name = nameInput.getText().toString();
        // The name is sanitized before use; the true flag is passed to the helper unchanged.
        name = callLog.helper.sanitizeText(name, true);
        callLog.helper.hideKeyboard(numberInput);
        // Non-digit characters are stripped, so "12-345" becomes "12345" before the length checks.
        extLocal = callLog.helper.keepDigits(number);

        // Only a five-digit value is expanded; other lengths pass through unchanged and are judged
        // by the nine-digit check below.
        if(extLocal.length() == 5)
            extLocal = callLog.helper.getUserPrefix() + extLocal;

        // Prefix plus suffix forms the user's own extension, which is rejected before the length
        // is looked at.
        if(!extLocal.equalsIgnoreCase(callLog.helper.getUserPrefix() + callLog.helper.getUserSuffix()))
            if(extLocal.length() == 9)
            {
                callLog.helper.logDebugWithTag("check if data already in db or not for " + extLocal, "friends");
                // Whether the number already has a call log entry is passed on to addFriend; "1"
                // and "2" are forwarded as given.
                isNumberinDb = callLog.helper.hasCallLogEntry(extLocal, "1", "2");
                callLog.helper.logDebugWithTag("status  already in db or not for " + isNumberinDb, "friends");
                callLog.addFriend(extLocal, name, callLog.getString(R.string.MADD), isNumberinDb);

            } else
            {
                callLog.showMessage(callLog.getString(R.string.MinExtensionNotice), true);
            }
        else
        {
            callLog.showMessage(callLog.getString(R.string.SelfExtensionNotice), true);
        }
        // This runs after every branch, so the dialog closes whether the friend was added or a
        // notice was shown.
        callLog.dialog.dismiss();
    }
}
