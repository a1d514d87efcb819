/*
 * Checks, when run, whether a request is still unanswered. If the screen is still waiting and the
 * id is still pending, it drops the request, logs its info, shows a timeout message and resets the
 * request and refresh state.
 */
package com.draredex.goongoon;

import java.util.HashMap;

class RequestTimeoutTask implements Runnable {
    final CallLog callLog;
    final int requestId;
    final HashMap requestInfo;


    RequestTimeoutTask(CallLog owner, int id, HashMap info)
    {
        callLog = owner;
        requestId = id;
        requestInfo = info;
    }


    public void run() {
        // pendingRequests is keyed by the id as a string, so id 42 is looked up as "42"; if a
        // response already removed the key, this does nothing.
        if(callLog.awaitingResponse && callLog.pendingRequests.containsKey("" + requestId))
        {
            callLog.awaitingResponse = false;
            callLog.pendingRequests.remove("" + requestId);
            callLog.helper.logDebugWithTag("timed out " + requestInfo, "TIMED_OUT");
            callLog.showMessage(callLog.getString(R.string.reqtimeout), true);
            callLog.resetRequestState();
            callLog.refreshing = false;
            callLog.helper.prefs.getBoolean(callLog.getString(R.string.PBXACTIVATED), false);
        }
    }
}
