/*
 * Wraps the AudioManager focus calls for AudioService and routes focus changes back to it. Before
 * API 26 the helper itself is registered as the listener when focus is requested and removed when
 * it is abandoned. From API 26 the caller passes an AudioFocusRequest, which must name this helper
 * as its listener for changes to arrive, and the same request must be given again to abandon.
 */
package com.mivorio.dev769632.app969551;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Asks the AudioManager for audio focus and passes focus changes on to the service: a loss pauses
 * (or ducks when allowed), a gain resumes.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioManager audioManager;
	private final AudioService service;

	public AudioFocusHelper(Context context, AudioService service) {
		// A null manager makes every request and abandon below report false.
		this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		this.service = service;
	}

	/**
	 * API 26 and later. True only when focus is granted at once, not when it is delayed.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public boolean requestFocus(AudioFocusRequest request) {
		return audioManager != null && request != null
				&& audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean requestFocus(int streamType) {
		// Registers this helper as the listener; AUDIOFOCUS_GAIN asks for focus with no set end.
		return audioManager != null
				&& audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public boolean abandonFocus(AudioFocusRequest request) {
		return audioManager != null && request != null
				&& audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	public boolean abandonFocus() {
		// Must pass the same listener as the request above for the system to pair them.
		return audioManager != null
				&& audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (service == null) {
			return;
		}
		// AUDIOFOCUS_LOSS and the plain transient loss both pause; any other value, such as a
		// transient gain, is ignored.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			service.onGainedAudioFocus();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			service.onLostAudioFocus(true);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			service.onLostAudioFocus(false);
			break;
		default:
			break;
		}
	}
}
