/*
 * Forwards each tap to the call control's toggleSpeaker and keeps no state of its own.
 */
package com.draredex.goongoon;

import android.view.View;

/**
 * Switches the speaker on or off.
 */
class SpeakerClickListener implements View.OnClickListener {
    final CommonCallControl control;

    SpeakerClickListener(CommonCallControl owner)
    {
        control = owner;
    }

    public void onClick(View v)
    {
        control.toggleSpeaker();
    }
}
