/*
 * Reacts to three broadcast actions, compared without regard to case, and updates the dial pad's
 * registration text, balance or company. Any other action is ignored.
 */
package com.draredex.goongoon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

/**
 * Keeps the dial pad's registration line (red on no network), balance and company in step with
 * the service's broadcasts.
 */
class DialPadStatusReceiver extends BroadcastReceiver {
    final DialPad dialPad;

    DialPadStatusReceiver(DialPad owner)
    {
        dialPad = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Each action string comes from resources, so the senders must use the same resource
        // strings.
        if(action.equalsIgnoreCase(dialPad.getString(R.string.registrationaction)))
        {
            dialPad.registrationText.setText(intent.getStringExtra("msg"));
            // A missing netproblem extra counts as false. Clearing the background removes the red
            // left by an earlier network problem.
            if(intent.getBooleanExtra("netproblem", false))
                dialPad.registrationText.setBackgroundColor(Color.parseColor(dialPad.getString(R.color.red)));
            else
                dialPad.registrationText.setBackgroundDrawable(null);
        }
        else if(action.equalsIgnoreCase(dialPad.getString(R.string.balanceaction)))
            dialPad.updateBalance();
        else if(action.equalsIgnoreCase(dialPad.getString(R.string.brandbroadcast)))
            dialPad.showCompany();
    }
}
