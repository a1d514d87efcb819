/*
 * Sorts each broadcast by its action into call progress, bluetooth state or a registration change,
 * and calls the matching method of the owning call screen, so all the state it changes lives in
 * that screen.
 */
package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes the service's call, bluetooth and registration broadcasts to the call screen. The first
 * 200 opens the in-call view; the end and failure codes close the call.
 */
class CallBroadcastReceiver extends BroadcastReceiver {
    final CommonCallControl control;
    /**
     * Once set, this stays true for the receiver's life, so a repeated 200 from the service calls
     * onCallConnected only once.
     */
    boolean connected = false;

    CallBroadcastReceiver(CommonCallControl owner)
    {
        control = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals(control.getString(R.string.callbroadcast))) {
            // A missing code reads as 0, which matches no branch and is ignored.
            int code = intent.getIntExtra("code", 0);
            if (code == 200) {
                if (!connected) {
                    connected = true;
                    control.onCallConnected();
                }
            } else if (code == 100 || code == 180 || code == 183) {
                // For 100, 180 and 183 the text in the broadcast's msg extra goes straight to the
                // status line.
                control.statusText.setText(intent.getStringExtra("msg"));
            } else if (code == 900 || code == 901 || code == 400 || code == 500 || code == 600) {
                control.terminate();
            }
        } else if (action.equals(control.getString(R.string.bluetoothaction))) {
            if (!intent.getBooleanExtra("bluetooth", false))
                control.showBluetoothOff();
            else
                control.setupBluetooth();
        } else if (action.equals(control.getString(R.string.registrationaction))
                || action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // A connectivity change is handled like a registration broadcast, so the shown status
            // follows the network.
            control.updateRegistrationStatus();
        }
    }
}
