/*
 * When the VoIP service binds, the connection stores it on the dial pad, writes the registration
 * line from the service's connection state and refreshes the balance. On disconnect it clears the
 * dial pad's reference.
 */
package com.draredex.goongoon;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;

import com.draredex.service.DraredexVoip;

/**
 * Binds the voip service to the dial pad, then shows its registration status and balance.
 */
class VoipServiceConnection implements ServiceConnection {
    final DialPad dialPad;

    VoipServiceConnection(DialPad owner)
    {
        dialPad = owner;
    }

    public void onServiceDisconnected(ComponentName className)
    {
        dialPad.voipService = null;
    }

    public void onServiceConnected(ComponentName className, IBinder service)
    {
        DraredexVoip voip = ((DraredexVoip.LocalBinder)service).getServerInstance();
        dialPad.voipService = voip;
        dialPad.settings.logDebug("dial pad service connection successful");
        if(voip.isConnected)
        {
            // The registration status shows only when a brand code is set; otherwise the text is
            // blank. The background is cleared in both cases.
            dialPad.registrationText.setText(voip.brandcode.equalsIgnoreCase("") ? "" : voip.regStat);
            dialPad.registrationText.setBackgroundDrawable(null);
        }
        else
        {
            dialPad.registrationText.setText(dialPad.getString(R.string.no_network));
            // Without a connection, the no-network text shows on the red color resource, parsed
            // from its string form.
            dialPad.registrationText.setBackgroundColor(Color.parseColor(dialPad.getString(R.color.red)));
        }
        dialPad.updateBalance();
    }
}
