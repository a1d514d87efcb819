package com.draredex.goongoon;

import android.view.View;

/**
 * Switches the microphone mute on or off.
 */
class MuteClickListener implements View.OnClickListener {
    /**
     * The call screen whose mute state is switched.
     */
    final CommonCallControl control;

    MuteClickListener(CommonCallControl owner)
    {
        control = owner;
    }

    public void onClick(View v)
    {
        // Each click flips the state, so it only needs the screen.
        control.toggleMute();
    }
}
