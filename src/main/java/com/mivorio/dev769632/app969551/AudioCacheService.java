/*
 * Tracks audio files downloaded for the app in an in-memory map keyed by source URI, and keeps
 * that map in step with storage and with running downloads. Work is handed to other services
 * through intents: downloads go to FileDownloader, map saves to AudioCacheSaver, loads to
 * AudioCacheLoader, and updates for non-current maps to AudioCacheUpdater. Their results come back
 * as local broadcasts to four inner receivers, which update the shared state and re-announce
 * events under this service's own broadcast actions. The state they share is the current map
 * `cache` with its name `currentFile`, the in-flight guards `savingFile` and `loadingFile`, the
 * pending URI set and the active download counter, which controls the foreground notification.
 * onCreate must run first, because it creates the broadcaster that every broadcast helper and
 * receiver registration uses.
 */
package com.mivorio.dev769632.app969551;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry of maps by cache file name, shared across service instances and read by static
     * helpers such as getCachedFile. It stays null until the first putCache creates it as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A change is detected by comparing timestamps. lastChangeTime is stamped on every status
     * change and after loads. lastSaveTime is set only when the saver reports SAVED for
     * savingFile, to the time that save started, so it tracks the confirmed save.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped when saveCache hands a file to the saver; the SAVED handler copies it into
     * lastSaveTime.
     */
    private long saveStartTime;

    /**
     * Name of the cache file whose save is in flight, "" when none. saveCache refuses a second
     * save of the same name while it is set, and the saver receiver clears it on SAVED, CANCELLED
     * or ERROR for that name.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight, "" when none. loadFile skips a repeat
     * request for the same name, and the loader receiver clears it when a result for that name
     * arrives.
     */
    private String loadingFile;
    /**
     * Name the current map belongs to; "" means none has been chosen yet, which makes switchFile
     * adopt the existing map instead of saving it.
     */
    private String currentFile = "";
    /**
     * A load deferred until the current save ends: each saver outcome loads it and clears it, and
     * loadFile clears it when that same name is loaded directly.
     */
    private String nextFile = "";

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so PROGRESS updates change the same foreground notification rather
     * than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. Handlers reset it to null when the last entry is removed, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts downloads that download() starts. It is decremented on finish, cancel or error of
     * downloads that are ours and clamped at 0. Reaching 0 saves the cache and removes
     * the foreground notification.
     */
    private int activeDownloads;

    /**
     * Optional outside listener; statusListener forwards each status change to it after
     * broadcasting.
     */
    private AudioCacheApi.StatusListener listener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them work before onCreate.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
     * whose message has the path formatted into a string resource.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String filename, String path, boolean success) {
            // The filename passed in is used as the FROM_URI extra of the DELETED broadcast,
            // matching how deleteCached reports its own deletions.
            if(success)
                broadcastDeleted(filename, path);
            else
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The map for currentFile. It starts with only the delete listener; onCreate attaches
     * statusListener, and onDestroy sets it to null, which every public accessor checks for.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Stamps lastChangeTime so hasChangesSinceSave sees unsaved work, broadcasts STATUS_CHANGE
     * with the status name and key, then forwards to the outside listener.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev769632.app969551.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev769632.app969551.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            if(listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Registers a map under a name, or removes the entry when map is null. Null or empty names are
     * ignored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0) {
            if(null == cacheMaps)
                cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null) {
                if(map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before any map has been
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(filename);
        return map;
    }

    /**
     * The downloaded copy of a track: the file of a registered map's entry that is cached and
     * still there, or null.
     */
    static String getCachedFile(String fromUri) {
        if(cacheMaps != null) {
            for(AudioCacheMap map : cacheMaps.values()) {
                // Both the map's flag and the file on disk must agree, so an entry marked cached
                // whose file has since vanished is skipped. The first map in iteration order with
                // a live file wins.
                if(map.isCached(fromUri) && new File(map.getPath(fromUri)).exists())
                    return map.getPath(fromUri);
            }
        }
        return null;
    }

    /**
     * Saves only when something changed after the last confirmed save. Example: a change at 1000
     * with lastSaveTime 900 triggers a save; once SAVED arrives, lastSaveTime becomes the save's
     * start time.
     */
    private void saveCurrentCache() {
        if(hasChangesSinceSave()) {
            System.currentTimeMillis();
            saveCache(currentFile, cache);
        }
    }

    /**
     * Writes a "notfound_"-prefixed flag into a private preferences file named after this class;
     * mergeAndDelete reads that flag to skip the file. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips null or empty names, a null map, and a name whose save is already in flight. The
     * intent carries only the name, so the map is registered under that name before the saver
     * starts.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, map);
            intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
            // Set before the saver starts, so repeat calls for the same name return early until a
            // saver result clears it.
            savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no registered map, a fresh empty map (with merge, the outgoing map) becomes current and
     * a load is requested, and the loaded content arrives later through LOADED. With a registered
     * map, listeners are reattached. When merge is set, the outgoing map is passed to mergeFrom
     * before the switch.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if(map == null) {
            if(!merge || cache == null)
                cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // Registered before the load is requested, so another switch to this name finds this
            // map instead of starting a second load.
            putCache(filename, cache);
            loadFile(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The map != cache guard prevents merging a map into itself, which is the case when
            // LOADED arrives for the map that is already current.
            if(merge && cache != null && map != cache)
                map.mergeFrom(cache);
            cache = map;
        }

        currentFile = filename;
    }

    private boolean hasChangesSinceSave() {
        // Strictly greater, so a change stamped at the same millisecond as the confirmed save
        // counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Channel id "audio_cache" matches the channel onCreate creates on Android O and
            // later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        // Saves whatever map is current under the given name, even when that name differs from
        // currentFile, as the SAVE_CACHE action can request.
        saveCache(filename, cache);
    }

    private void addPendingDownload(String fromUri) {
        // Created lazily; handlers set it back to null once it empties.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // Plain request: no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
                if(prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            // Skips files already flagged as not found and the current file, which cannot be
            // merged into itself.
            if(!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public final void switchFile(String filename) {
        // Example: current "a", switch to "b" registers and saves the "a" map under "a", then
        // makes the "b" map current, loading it if it is not registered. Switching to "a" again
        // returns at once.
        if(filename.length() > 0) {
            // First save any changes to the current cache
            if(cache != null) {
                if(filename.equals(currentFile))
                    return;

                if(currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cache);
                    saveFile(currentFile);
                }
                else {
                    // With no current name the existing entries are not saved anywhere, so they
                    // are carried into the new file by merging.
                    setCurrentFile(filename, true);
                    return;
                }
            }

            setCurrentFile(filename, false);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        // These setters forward to the current map and do nothing after onDestroy has set it to
        // null.
        if(cache != null)
            cache.setStatus(key, status);
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null)
            cache.setProgress(key, progress);
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(cache != null)
            cache.setDownloaded(key, downloaded);
    }

    @Override
    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING entries are cancelled. The entry's status changes later, when
        // the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
        if(cache != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(key);
            if(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev769632.app969551.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes with the request so the resulting CANCELLED broadcast
                // matches isCurrentFile.
                intent.putExtra("com.mivorio.dev769632.app969551.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    final boolean isPending(String fromUri) {
        // Null-tolerant in both the set and the URI, so handlers can call it in any state.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked first, so a repeated request neither starts a second downloader run nor adds to
        // activeDownloads again.
        if(isPending(fromUri))
            return true;

        if(cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite the cache check is skipped and a fresh download always starts when
            // online.
            if(!overwrite && cache.isCached(fromUri)) {
                final String toPath = cache.getPath(fromUri);
                final File file = new File(toPath);
                if(file.exists()) {
                    // An entry whose file still exists is reported as READY with ALREADY_IN_CACHE.
                    // If the file is gone, control falls through to a new download.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(intent);

                    return true;
                }
            }

            if(NetworkUtils.isOnline()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; it creates the cache directory so the
                // downloader has somewhere to write.
                dir.mkdirs();
                // The path is generated and stored before the downloader starts, so the entry has
                // its path while QUEUED, and the intent reads it back from the map.
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev769632.app969551.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", autoplay);
                // Tagging the request with the cache file name lets the receivers tell whether a
                // result belongs to the current map once the user has switched files.
                intent.putExtra("com.mivorio.dev769632.app969551.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.OVERWRITE", false);
                // The downloader gets a list of MIME types to reject, here only text/html.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev769632.app969551.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The content text stays empty until the first PROGRESS broadcast fills in the
                // file name.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before going to the foreground; handlers decrement it and leave the
                // foreground at zero. Every download shares one notification id, so progress
                // updates replace each other.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marked pending only after the downloader is started, so a repeat call for this
                // URI returns early in the isPending check.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean deleteCached(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if(NetworkUtils.isOnline()) {
                if(cache.isCached(fromUri)) {
                    final String toPath = cache.getPath(fromUri);
                    if(toPath != null && toPath.length() > 0) {
                        if(new File(toPath).exists()) {
                            // The file is deleted in the background. On success the entry is
                            // marked not downloaded and READY and DELETED is broadcast; on failure
                            // an ERROR with the path is broadcast.
                            DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if(success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                }
                            });
                            task.execute(toPath);
                            return true;
                        }
                        else {
                            // The file is already gone, so the entry is reset at once and no
                            // DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if(cache != null)
            return cache.getItem(fromUri);
        // The fallback is CacheItem.empty(), so callers get a non-null value from this method when
        // there is no map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if(cache != null)
            return cache.hasEntry(fromUri);
        return false;
    }

    public final boolean isCached(String fromUri) {
        if(cache != null)
            return cache.isCached(fromUri);
        return false;
    }

    public final String getCachePath(String fromUri) {
        if(cache != null)
            return cache.getPath(fromUri);
        // Returns "" rather than null when there is no map.
        return "";
    }

    private static String lastPathSegment(String path) {
        // Example: "/music/a/song.mp3" gives "song.mp3"; a path with no '/' such as "dir\\x.mp3"
        // is cut at the backslash, giving "x.mp3"; a name with no separator comes back unchanged,
        // and null gives "".
        if(path == null)
            return "";
        int index = path.lastIndexOf('/');
        if(index < 0)
            index = path.lastIndexOf('\\');
        if(index >= 0)
            path = path.substring(index+1);
        return path;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastErrorFor, but with an empty FILE and no message extra.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void loadFile(String filename) {
        // Null, empty, or already-loading names are ignored. Clearing nextFile when it names this
        // file stops the saver receiver from loading it a second time.
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);

                if(filename.equals(nextFile))
                    nextFile = "";
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder that holds this service, so bound clients can call the AudioCacheApi
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created first, because the receiver registrations below and every broadcast helper
        // depend on it.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on O and later. This one is low importance, hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that is null, or the shared EMPTY instance, is replaced with a fresh one, so
        // listeners are never attached to the shared sentinel.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is registered with the local broadcaster, so only broadcasts sent inside
        // this app's process reach it.
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Marks no save as in flight once the saver receiver is listening.
                savingFile = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Marks no load as in flight once the loader receiver is listening.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so results that arrive later no longer
        // touch this instance's state, including the SAVED result for that save.
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Unsaved changes are handed to the saver before the map is detached.
        saveCurrentCache();
        if(cache != null) {
            // The map stays in the static registry after this, so its listeners are cleared to
            // keep it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null, since the action is compared with equals
        // right away.
        String action = intent.getAction();
        if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.START"))
        {
            // Nothing to do
        }
        else if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
            // An empty or missing name falls back to the current file; if there is none, saveCache
            // ignores the empty name.
            if(filename == null || filename.length() == 0)
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // confirmed save.
            if(!intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.ONLY_IF_CHANGED", false) || hasChangesSinceSave()) {
                saveFile(filename);
            }
        }
        else if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file as SAVE_CACHE; loadFile ignores a name that stays
            // empty.
            String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
            if(filename == null || filename.length() == 0)
                if(currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            loadFile(filename);
        }
        else if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT") );
        }
        else if(action.equals("com.mivorio.dev769632.app969551.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts.
     * A result is applied to the current map when it is tagged with the current file or the
     * current map already tracks its URI, and a download counts toward activeDownloads when it is
     * tagged with the current file or still pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    // A running download is recorded as pending even if download() did not start
                    // it, so its later DOWNLOADED is treated as this service's own.
                    if(isCurrentFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // When autoplay was requested, the stored PendingIntent is sent; a
                        // cancelled one is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URI is removed from the pending set, because removal
                        // would make isPending false.
                        boolean ours = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (ours) {
                            activeDownloads--;
                            // When the last active download ends, the map is saved if it changed
                            // and the foreground notification is removed along with it.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result tagged with another cache file is also handed to AudioCacheUpdater
                    // along with all the original extras, so that file's stored map records the
                    // download. AudioCacheUpdaterReceiver finishes the pending bookkeeping when
                    // the updater reports back.
                    if(!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.TO_PATH");

                        if(audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent serviceIntent = new Intent("com.mivorio.dev769632.app969551.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("com.mivorio.dev769632.app969551.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.mivorio.dev769632.app969551.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev769632.app969551.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(fromUri)) {
                        // Byte counts arrive as longs and are cast to int for the progress bar,
                        // with the destination's last path segment shown as text.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev769632.app969551.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev769632.app969551.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.TO_PATH");
                        String filename = lastPathSegment(toPath);
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(fromUri)) {
                        // The entry is marked CANCELLED even when the download was not counted,
                        // but the counter only changes for downloads of the current file or
                        // still-pending ones.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE");
                        // A non-empty message is re-broadcast with the URI as FILE; otherwise the
                        // generic error, with an empty FILE, is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Broadcast the error message
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev769632.app969551.extra.FILE", fromUri);
                            broadcast.putExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE", errorMessage);
                            broadcaster.sendBroadcast(broadcast);
                        } else
                            broadcastGenericError();

                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR broadcasts, for both plain
     * loads and merge-and-delete loads. Plain results are acted on only for the current file or
     * the in-flight load; merge-mode results fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Merge mode, ignored for the current file: the map registered under the
                    // loaded name takes the current entries and becomes current under currentFile.
                    // Its stored file is deleted and flagged not found, and its old registry entry
                    // is removed, so the merged map is known only by the current name.
                    if(intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", false)) {
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCache(filename);
                            if(map != null) {
                                if (map != null) {
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cache && cache != null)
                                        map.mergeFrom(cache);
                                    cache = map;
                                    putCache(currentFile, cache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the stored copy of the map lives.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if(file.exists()) {
                                    DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onResult(boolean success) { }
                                    });
                                    task.execute(path);
                                }

                                // The flag makes later mergeAndDelete calls skip this file instead
                                // of loading it again.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                // Stamped so the next saveCurrentCache writes the merged map under
                                // the current name.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFile)) {
                        // The loaded map is reattached and becomes current; merge is set so
                        // entries added while the load ran are not lost.
                        setCurrentFile(filename, true);
                        if(filename.equals(nextFile))
                            nextFile = "";
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // loadingFile is cleared only after LOADED is broadcast, so the load guard
                        // covers the whole handling.
                        loadingFile = "";
                    }
                    else if(filename.equals(loadingFile)) {
                        // A load for some other file only announces completion; the current map
                        // stays unchanged.
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                // Results for a name other than the in-flight load are ignored.
                if(filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                // In merge mode a missing file is flagged so it is not requested again; in plain
                // mode it is reported as a generic error.
                if(intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", false))
                    markNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                // Errors from merge-mode loads are dropped, leaving the current map as it was.
                if(intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", false)) {
                }
                else if(filename != null && filename.equals(loadingFile)) {
                    broadcastGenericError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Acts only on results for the save in flight, so stale results for other names are ignored.
     * Each of the three outcomes ends the save and then starts the deferred nextFile load, if one
     * is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // The save time is the time the save started, so changes made while the saver
                    // ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev769632.app969551.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);

                    savingFile = "";
                    // The deferred load starts only after savingFile is cleared.
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    broadcastGenericError();
                    // A failed save also leaves lastSaveTime unchanged, so the next
                    // saveCurrentCache tries again.
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads that finished while tagged with a non-current
     * cache file, completing the pending and foreground bookkeeping that FileDownloaderReceiver
     * deferred.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.KEY");
                if(key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.PATH");
                    // Autoplay is honoured here too, because the extras of the original download
                    // were copied into the updater request.
                    if(intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev769632.app969551.extra.AUTOPLAY_INTENT");
                        if(pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Only pending keys reduce the counter. DOWNLOADED is broadcast either way, so
                    // listeners hear about downloads that belong to other files as well.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled or failed update only ends the pending bookkeeping; no
                    // DOWNLOADED or error broadcast is sent.
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.KEY");
                if(key != null && key.length() > 0) {
                    // Same bookkeeping as the cancelled case: the key leaves the pending set and,
                    // at zero active downloads, the map is saved and the foreground state ends.
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
