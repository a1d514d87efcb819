package com.draredex.goongoon;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Puts the call on hold while a GSM call rings or is off hook, and takes it off when the phone is
 * idle again.
 */
class CallStateListener extends PhoneStateListener {
    final CommonCallControl control;

    CallStateListener(CommonCallControl owner)
    {
        control = owner;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        // Any other state, that is idle, clears the flag. The icon is redrawn on every change of
        // state.
        control.onHold = state == TelephonyManager.CALL_STATE_RINGING
                || state == TelephonyManager.CALL_STATE_OFFHOOK;
        control.updateHoldIcon();
    }
}
