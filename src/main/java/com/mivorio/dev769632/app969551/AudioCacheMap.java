/*
 * Keeps a CacheItem per track URI, holding status, downloaded flag, file path and progress, and
 * converts the whole map to and from a JSON index file. Setters change entries under the map's
 * lock; only after releasing it do they notify the status listener or delete a file that a path
 * change left behind. Readers get copies. mergeFrom folds a newer map in, and read and write move
 * a map between memory and disk through AtomicFile, under one lock shared by all maps.
 */
package com.mivorio.dev769632.app969551;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: a CacheItem per track URI. Downloaded files live in getDirectory(). The index
 * is kept as JSON in a named file in the app's files directory; AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater read and write it through read and write.
 *
 * Methods are synchronized because the cache-sync tasks and the services' worker threads use a
 * map beside the main thread. Listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told when a file that an entry no longer points at has been deleted. filename is the
     * entry's key.
     */
    public interface DeleteListener {
        void onDelete(String filename, String path, boolean success);
    }

    /** A map with no entries and no listeners, for use before a real map is made. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Member names in the index file. A file written under other names loads with every entry at
     * its defaults: NONE, not cached, empty path, progress 0.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_CACHED = "cached";
    private static final String KEY_PATH = "path";
    private static final String KEY_PROGRESS = "progress";

    /** Index files are written by several services; one write or read at a time. */
    private static final Object FILE_LOCK = new Object();

    /**
     * Guarded by this map's lock; code outside the class only ever gets copies of the items.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Plain fields that other classes of the package set directly. Each use reads the field once
     * into a local, so the null check and the call see the same listener.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. Any setter given an unknown key therefore adds an entry, while the
     * getters leave the map unchanged.
     */
    private CacheItem getOrCreate(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    /**
     * The listener hears of a change of status only.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        // The comparison and the write happen under the lock and the notification after it, so a
        // listener that calls back into the map does not run with this lock held. Setting the same
        // status twice notifies only once.
        boolean changed;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    /**
     * An unknown key reads as NONE and adds no entry.
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * No notification follows: progress changes are not reported to the listener.
     */
    public synchronized void setProgress(String key, int progress) {
        getOrCreate(key).progress = progress;
    }

    /**
     * A change of the flag is reported with the entry's status, so it counts as a change to save
     * and the screens redraw the row.
     */
    public void setDownloaded(String key, boolean downloaded) {
        // Example: flipping the flag from false to true on an entry whose status is DOWNLOADED
        // calls the listener with DOWNLOADED; setting true again calls nothing.
        boolean changed;
        CacheItem.CacheStatus status;
        synchronized (this) {
            CacheItem item = getOrCreate(key);
            changed = item.cached != downloaded;
            item.cached = downloaded;
            status = item.status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The entry's file path. The screens also pass an entry's filePath itself as the key: a key
     * with no entry that is an absolute path is returned as it is. Otherwise "".
     */
    public synchronized String getPath(String key) {
        // An entry's path is returned even when it is empty; the absolute-path fallback applies
        // only to keys without an entry. Example: an unknown key "/data/x/a.mp3" comes back
        // unchanged, while "a.mp3" gives "".
        CacheItem item = items.get(key);
        if (item != null)
            return item.filePath;
        if (key != null && key.length() > 0 && new File(key).isAbsolute())
            return key;
        return "";
    }

    /**
     * A new path means the download has still to happen: the entry is no longer cached, and the
     * file at the old path, if any, is deleted and reported to the DeleteListener.
     */
    public void setPath(String key, String path) {
        String oldPath;
        synchronized (this) {
            oldPath = replacePath(getOrCreate(key), path);
        }
        // The old file is deleted only after the lock is released.
        deleteOldFile(key, oldPath);
    }

    /** Returns the path given up, or null when the path stays. */
    private String replacePath(CacheItem item, String path) {
        // null and "" count as the same path. Example: with filePath "/c/a.mp3", passing
        // "/c/a.mp3" changes nothing and keeps the cached flag. Passing "/c/b.mp3" stores it,
        // clears cached and returns "/c/a.mp3" for deletion.
        if (path == null)
            path = "";
        if (path.equals(item.filePath))
            return null;
        String oldPath = item.filePath;
        item.filePath = path;
        item.cached = false;
        return oldPath;
    }

    private void deleteOldFile(final String key, final String path) {
        // An empty or already absent path deletes nothing, and the DeleteListener is not told.
        if (path == null || path.length() == 0 || !new File(path).exists())
            return;
        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            @Override
            public void onResult(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDelete(key, path, success);
            }
        });
        task.execute(path);
    }

    /**
     * A path in getDirectory() named after the URI's file name, e.g. ".../audio/song.mp3". A name
     * that exists on disk or is held by another entry gets a number: "song-1.mp3", "song-2.mp3".
     */
    public synchronized String generatePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // Because the test is dot > 0, a name that only starts with a dot, such as ".mp3", stays
        // whole as the base with no extension, so its numbered form is ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(getDirectory());
        File file = new File(dir, name);
        // The loop stops at the first free name. The path is not reserved, so two calls made
        // before setPath stores it return the same path.
        for (int i = 1; file.exists() || isPathHeldByOther(key, file.getAbsolutePath()); i++)
            file = new File(dir, base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    /**
     * Scans every entry. The key's own entry is ignored, so regenerating for a key can give back
     * its current path when that file is absent.
     */
    private boolean isPathHeldByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (path.equals(entry.getValue().filePath) && !entry.getKey().equals(key))
                return true;
        }
        return false;
    }

    /**
     * Downloads go to the "audio" folder of the app's cache directory. The system may clear it;
     * the screens' cache-sync tasks unflag entries whose file is gone.
     */
    public String getDirectory() {
        // Nothing here creates the directory; it may not exist yet.
        Context context = MivorioApplication.getContext();
        return new File(context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        return copy;
    }

    /**
     * Takes in the entries of another map, which are the newer: a missing entry is copied; for an
     * entry on both sides the other's status (unless NONE) and progress are taken, and its path
     * and flag when it has a path. A file given up this way is deleted as in setPath.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, String> oldPaths = new HashMap<>();
        // The other map's items are copied under its own lock before this map's lock is taken. No
        // thread therefore holds both locks, and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> others = other.copyItems();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                String key = entry.getKey();
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(key);
                // A new key takes the copied item as it is; no file is deleted and no listener is
                // called for it.
                if (mine == null) {
                    items.put(key, theirs);
                    continue;
                }
                // NONE on the other side never overwrites a status, while progress is always
                // taken.
                if (theirs.status != CacheItem.CacheStatus.NONE)
                    mine.status = theirs.status;
                mine.progress = theirs.progress;
                // An empty path on the other side keeps this entry's path and flag. Example: mine
                // {path "/c/a.mp3", cached true} with theirs {path "", cached false} leaves both
                // as they were.
                if (theirs.filePath != null && theirs.filePath.length() > 0) {
                    String oldPath = replacePath(mine, theirs.filePath);
                    if (oldPath != null)
                        oldPaths.put(key, oldPath);
                    // Set after replacePath, which clears the flag when the path is new, so the
                    // other map's flag wins even when the path is unchanged.
                    mine.cached = theirs.cached;
                }
            }
        }
        // Deletes run after the lock is released; a merge never notifies the status listener.
        for (Map.Entry<String, String> entry : oldPaths.entrySet())
            deleteOldFile(entry.getKey(), entry.getValue());
    }

    /**
     * The index as JSON: an object with a member per URI, e.g.
     * {"http://host/a.mp3":{"status":"DOWNLOADED","cached":true,"path":"/.../a.mp3","progress":0}}
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            // Status is stored by enum name, and fromJson reads it back with valueOf, so renaming
            // a constant makes older files fail to load.
            object.put(KEY_STATUS, item.status.name());
            object.put(KEY_CACHED, item.cached);
            object.put(KEY_PATH, item.filePath);
            object.put(KEY_PROGRESS, item.progress);
            json.put(entry.getKey(), object);
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // A map read from disk has no listeners until code in the package sets its fields.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A member that is not a JSON object throws JSONException, so one bad entry fails the
            // whole read.
            JSONObject object = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try {
                // A missing status reads as NONE. An unknown name is turned into a JSONException
                // rather than an IllegalArgumentException, so callers that catch JSONException see
                // it.
                item.status = CacheItem.CacheStatus.valueOf(object.optString(KEY_STATUS, CacheItem.CacheStatus.NONE.name()));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown status in cache index: " + object.optString(KEY_STATUS));
            }
            item.cached = object.optBoolean(KEY_CACHED, false);
            item.filePath = object.optString(KEY_PATH, "");
            item.progress = object.optInt(KEY_PROGRESS, 0);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads the index file of that name from the app's files directory.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        byte[] data;
        // Reads share FILE_LOCK with writes, so within this process a read never overlaps a write
        // of any index file.
        synchronized (FILE_LOCK) {
            data = file.readFully();
        }
        // Decoded as UTF-8, the charset that write encodes with.
        return fromJson(new JSONObject(new String(data, "UTF-8")));
    }

    /**
     * Writes the index to the file of that name in the app's files directory; the old content
     * stays until the new one is complete.
     */
    void write(Context context, String filename) throws IOException, JSONException {
        // The JSON is built under the map's own lock before FILE_LOCK is taken, so the file lock
        // covers only the disk work.
        byte[] data = toJson().toString().getBytes("UTF-8");
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        synchronized (FILE_LOCK) {
            FileOutputStream out = file.startWrite();
            try {
                out.write(data);
            } catch (IOException e) {
                // failWrite drops the partial output and the exception goes on to the caller;
                // finishWrite runs only after every byte has been written.
                file.failWrite(out);
                throw e;
            }
            file.finishWrite(out);
        }
    }
}
