/*
 * Reads the two audio cache switches from the default shared preferences on every call. A change
 * in the settings therefore takes effect at the next check, without restarting anything.
 */
package com.mivorio.dev769632.app969551;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The audio cache settings, from the default shared preferences of the application's context
 * that MivorioApplication holds. Both are on unless set otherwise.
 */
public final class CachePreferences {

    /** Whether downloaded tracks are kept and played from the cache. */
    public static final String KEY_CACHING_ENABLED = "audio_caching_enabled";
    /** Whether tracks may be downloaded. */
    public static final String KEY_DOWNLOAD_ENABLED = "audio_download_enabled";

    private CachePreferences() {
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext());
    }

    public static boolean isCachingEnabled() {
        return getPreferences().getBoolean(KEY_CACHING_ENABLED, true);
    }

    /**
     * The setting, and only while the device is online.
     */
    public static boolean isDownloadEnabled() {
        // The preference is read first, and the network check runs only when it is true. While
        // offline, download is off whatever the setting says.
        return getPreferences().getBoolean(KEY_DOWNLOAD_ENABLED, true) && NetworkUtils.isOnline();
    }
}
