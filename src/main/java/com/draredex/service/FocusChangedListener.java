/*
 * Receives audio focus changes registered by AudioFocus8 and only logs them, under the same tag
 * AudioFocus8 uses.
 */
package com.draredex.service;

import android.media.AudioManager;
import android.util.Log;

// Logs changes of the audio focus
class FocusChangedListener implements AudioManager.OnAudioFocusChangeListener {
	final private AudioFocus8 audioFocus;

	FocusChangedListener(AudioFocus8 audioFocus) {
		this.audioFocus = audioFocus;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		Log.d("AudioFocus 8", "Focus changed");
		
	}
}
