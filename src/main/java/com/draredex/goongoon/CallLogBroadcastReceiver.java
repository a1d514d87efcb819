package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the answer of a pending add-friend request and shows its message; a new call or friend
 * ("gTalkCallLog") reloads the list.
 */
class CallLogBroadcastReceiver extends BroadcastReceiver {
    final CallLog callLog;

    CallLogBroadcastReceiver(CallLog owner) {
        callLog = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, which here can only be "gTalkCallLog", just reloads the list.
        if (!intent.getAction().equalsIgnoreCase(callLog.getString(R.string.ACTION_GSLMESSAGE))) {
            callLog.reloadCallLog();
            return;
        }
        String data = intent.getStringExtra(callLog.getString(R.string.GSLMESSAGE));
        String mseq = callLog.helper.getJsonString(data, callLog.getString(R.string.MSEQ));
        // remove both drops the request and shows it was ours. Answers to unknown or already
        // answered sequences do nothing.
        if (callLog.pendingRequests.remove(mseq) != null) {
            callLog.resetRequestState();
            callLog.showMessage(callLog.helper.getJsonString(data, callLog.getString(R.string.RES_MSG)), true);
        }
    }
}
