/*
 * Tracks the binding to the voice service for a call screen. On connect it stores the service
 * instance in the control's voip field and, for outgoing calls, starts the call. On disconnect it
 * clears that field, so the listeners that check voip stop acting.
 */
package com.draredex.goongoon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

class CallServiceConnection implements ServiceConnection {
    final CommonCallControl control;

    CallServiceConnection(CommonCallControl owner)
    {
        control = owner;
    }

    public void onServiceDisconnected(ComponentName className)
    {
		control.helper.logDebug("service connection disconnected");
        control.voip = null;
    }

    public void onServiceConnected(ComponentName className, IBinder service)
    {
        DraredexVoip.LocalBinder binder = (DraredexVoip.LocalBinder)service;
        control.voip = binder.getServerInstance();
		control.helper.logDebug("service connection successful");
        // Incoming calls are already under way, so only outgoing calls are placed here, once the
        // service can be reached.
        if(!control.incomingCall)
            control.placeCall();
    }
}
