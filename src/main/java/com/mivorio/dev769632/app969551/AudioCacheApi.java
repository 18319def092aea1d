/*
 * Declares the operations the screens use on the audio cache, and the listener that a cache map
 * reports status changes to.
 */
package com.mivorio.dev769632.app969551;

import android.app.PendingIntent;

/**
 * What the screens ask of the audio cache. AudioCacheService implements it; keys are the tracks'
 * URIs.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of an entry in the current cache map.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls it outside its lock, and only when an entry's status or downloaded
         * flag actually changes; progress updates never reach it.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean queueDownload(String fromUri);

    void mergeAndDelete(String filename);

    void switchFile(String filename);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean downloaded);

    void cancelDownload(String key);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);
}
