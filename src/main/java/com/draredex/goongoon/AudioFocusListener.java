/*
 * Receives audio focus changes on behalf of a call control screen and takes no action on them.
 */
package com.draredex.goongoon;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final CommonCallControl control;
  
    AudioFocusListener(CommonCallControl owner)
    {
        control = owner;
    }


    public void onAudioFocusChange(int i)
    {
        // focus changes are ignored
    }
}
