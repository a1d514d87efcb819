/*
 * Ties the CallLog screen to the local VoIP service. On connect it casts the binder to the
 * service's LocalBinder and stores the instance in activity.voip. On disconnect it sets that field
 * back to null.
 */
package com.draredex.goongoon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class CallLogServiceConnection implements ServiceConnection {
    final CallLog activity;

    CallLogServiceConnection(CallLog activity) {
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
    }
}
