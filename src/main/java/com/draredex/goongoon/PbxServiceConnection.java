/*
 * Connects PbxActivity to the local VoIP service. On connect it stores the service instance,
 * refreshes the registration views and loads extensions if waitingForService is set. For a valid
 * PBX it also marks the PBX page as current and may send a push ping. On disconnect it clears
 * activity.voip.
 */
package com.draredex.goongoon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PbxServiceConnection implements ServiceConnection {
    final PbxActivity activity;

    PbxServiceConnection(PbxActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.helper.logDebug("service connection disconnected");
        activity.voip = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        com.draredex.service.DraredexVoip.LocalBinder binder = (com.draredex.service.DraredexVoip.LocalBinder) service;
        activity.voip = binder.getServerInstance();
        activity.helper.logDebug("service connection successful");
        activity.refreshNoRegisterVisibility();
        // waitingForService decides whether extensions load here, once voip is set.
        if (activity.waitingForService) {
            activity.loadExtensions();
        }

        if (activity.voip.isValidPBX()) {
            activity.voip.currentPage = com.draredex.service.DraredexVoip.PBX_PAGE;
            activity.helper.logDebugWithTag("CHECKING LAST PING", "GCMPING");
            // A ping is sent only when the last ping status differs from the PBX presence string
            // (case-insensitive); sendGCMPING is passed true.
            if (!activity.voip.lastPingStatus.equalsIgnoreCase(activity.getString(R.string.PRESENSEPBX))) {
                activity.helper.logDebugWithTag("LAST PING " + activity.voip.lastPingStatus, "GCMPING");
                activity.voip.sendGCMPING(true);
            }
        }
    }
}
