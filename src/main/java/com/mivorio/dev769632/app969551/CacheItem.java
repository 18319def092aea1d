/*
 * Holds the mutable cache state of one track: a status, plus the downloaded flag, file path and
 * saved position. A copy constructor takes over all four fields.
 */
package com.mivorio.dev769632.app969551;

/**
 * One entry of an AudioCacheMap: what is known about a track's URI. AudioCacheMap hands out
 * copies, so an item read once does not change under its reader.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.NONE;
    /** True once the file at filePath has been downloaded completely. */
    public boolean cached;
    /** Absolute path of the downloaded file, or "" before a download was queued. */
    public String filePath = "";
    /** Saved playback position in milliseconds. */
    public int progress;

    public CacheItem() {
    }

    /**
     * Copies every field. A field added to this class must be added here too, or copies will carry
     * its default.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        cached = other.cached;
        filePath = other.filePath;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
