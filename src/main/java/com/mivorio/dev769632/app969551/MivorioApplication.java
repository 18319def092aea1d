/*
 * Keeps the application context in a static field set in onCreate, so helpers without a Context
 * can reach preferences and system services.
 */
package com.mivorio.dev769632.app969551;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application's context for code that is given none: NetworkUtils, CachePreferences,
 * AudioCacheMap and the playlist expander.
 */
public class MivorioApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // screen alive.
        context = getApplicationContext();
    }

    /**
     * The application's context, or null before onCreate.
     */
    public static Context getContext() {
        return context;
    }
}
