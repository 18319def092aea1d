/*
 * Reads the podcast media mode from the app's default shared preferences and turns the stored enum
 * name back into a MediaMode constant.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Podcast settings kept in the app's default preferences.
 */
public final class PodcastPreferences {
	/**
	 * The preference key under which the MediaMode's name is stored.
	 */
	static final String KEY_MEDIA_MODE = "MEDIA_MODE";

	private PodcastPreferences() {
	}

	/**
	 * The stored MediaMode name; STREAM when none is stored or the name is unknown.
	 */
	@SuppressWarnings("deprecation")
	public static MediaMode getMediaMode(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(KEY_MEDIA_MODE, MediaMode.STREAM.name());
		// A name that matches no constant leaves this loop without a match and falls through to
		// STREAM, so it never throws.
		for (MediaMode mode : MediaMode.values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return MediaMode.STREAM;
	}
}
