package com.draredex.service;

import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

/**
 * Class that will manage focusing audio stream
 */
public class AudioFocus8 extends AudioFocusWrapper {
	
    
	/**
	 * Log tag 
	 */
	protected static final String THIS_FILE = "AudioFocus 8";
	/**
	 * Both fields stay null until init is called; focus and unFocus dereference audioManager, so
	 * init must run first.
	 */
	private DraredexVoip service;
	private AudioManager audioManager;
	private ComponentName headsetButtonReceiverName;
	/**
	 * Guards against a second request or abandon; it is set on request without checking the result
	 * the system returns.
	 */
	private boolean isFocused = false;
	private AudioManager.OnAudioFocusChangeListener focusChangedListener = new FocusChangedListener(this);
	
	@Override
	public void init(DraredexVoip service, AudioManager audioManager) {
	this.service = service;
	this.audioManager = audioManager;

	}

	@Override
	public void focus() {
		
		Log.d(THIS_FILE, "Focus again " +isFocused);
		if(!isFocused)
		{
			// Request transient audio focus on the in-call stream
			audioManager.requestAudioFocus(focusChangedListener, getInCallStream(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			isFocused = true;
		}

	}

	// Archos g7a devices use the music stream instead of the voice call stream
	public int getInCallStream(){
	    return ((Build.BRAND.equalsIgnoreCase("archos")  && Build.DEVICE.equalsIgnoreCase("g7a")) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
	}
	
	@Override
	public void unFocus() {
		// Abandon uses the same listener instance that requested focus, which is why it is held in
		// a field.
		if(isFocused)
		{
			audioManager.abandonAudioFocus(focusChangedListener);
			isFocused = false;
		}
	}

}
