package com.draredex.service;

import android.media.AudioManager;

/**
 * Class that will wrap audio focus management
 */
public abstract class AudioFocusWrapper {
	
	/**
	 * Lazily created singleton without synchronization; concurrent first calls may each build an
	 * instance, the last one kept.
	 */
	private static AudioFocusWrapper instance = null;

	protected AudioFocusWrapper() {
	}


	/**
	 * Returns the shared audio focus manager, created on first use
	 */
	public static AudioFocusWrapper getInstance() {
		if(instance == null) {
			try {
		        // Loaded by name so the subclass needs a public no-argument constructor; any
		        // lookup or construction failure becomes IllegalStateException.
		        Class<? extends AudioFocusWrapper> clazz = Class.forName("com.draredex.service.AudioFocus8").asSubclass(AudioFocusWrapper.class);
		        instance = clazz.newInstance();
	        } catch(Exception e) {
	        	throw new IllegalStateException(e);
	        }
		}
		return instance;
	}
	
	public abstract void init(DraredexVoip service, AudioManager audioManager);
	public abstract void focus();
	public abstract void unFocus();

}
