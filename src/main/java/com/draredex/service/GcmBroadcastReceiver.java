package com.draredex.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push and hands it to GcmIntentService, keeping the device awake until that service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // An explicit component, so only GcmIntentService takes the push.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // Holds a wake lock until the service completes the intent.
        startWakefulService(context, intent.setComponent(comp));
        // Reports success to the ordered broadcast.
        setResultCode(Activity.RESULT_OK);
    }
}
