/*
 * Plays the default ringtone, looping it on API 28 and newer where setLooping exists; ringing
 * records whether ring ran since the last stopRing.
 */
package com.draredex.service;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Rings the device's ringtone for an incoming call until it is stopped.
 */
public class Ringer {
    final DraredexVoip voip;
    private Ringtone ringtone;
    private boolean ringing = false;

    public Ringer(DraredexVoip voip) {
        this.voip = voip;
    }

    public void ring(String cli) {
        voip.helper.logDebugWithTag("ringing for " + cli, "RINGER");
        ringtone = RingtoneManager.getRingtone(voip, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // getRingtone can return null, for example with no default tone; then nothing plays, but
        // ringing still becomes true.
        if (ringtone != null) {
            if (Build.VERSION.SDK_INT >= 28) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        }
        ringing = true;
    }

    public boolean isRinging() {
        return ringing;
    }

    public void stopRing() {
        // The null check covers stopRing called before ring, or a ring that found no tone.
        if (ringtone != null) {
            ringtone.stop();
        }
        ringing = false;
    }
}
