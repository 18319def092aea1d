/*
 * Answers whether the device is online through the ConnectivityManager of the context that
 * MivorioApplication holds. It returns false at every step that yields null.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context; the application's context is held by
 * MivorioApplication.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * True when the active network is connected. False before the application has started.
     */
    public static boolean isOnline() {
        Context context = MivorioApplication.getContext();
        if (context == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return false;
        // getActiveNetworkInfo returns null when there is no default network. A network that
        // exists but is still connecting also counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
