/*
 * Records in an audio cache index that one key's file has been downloaded, as a queued background
 * job. Each start shows a foreground notification, then IntentService runs onHandleIntent for each
 * intent in turn on its worker thread. The handler checks the three extras, takes the registered
 * map or loads or creates one, updates the key's entry, writes the index back and answers with a
 * local broadcast that carries the request's extras.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache index AUDIO_CACHE_FILENAME, which
 * is not the current one, and writes that index. The map registered under that name is used when
 * there is one, else the file (or a new map when there is no file yet). Broadcasts SAVED, or
 * ERROR, with the request's extras (AUTOPLAY, AUTOPLAY_INTENT among them). Started with
 * ContextCompat.startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x5A7F;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start before the intent is queued, so the notification is in place before
        // any handling begins.
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent are dropped with no broadcast at all.
        if (intent == null || !"com.mivorio.dev769632.app969551.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.PATH");
        // A missing or empty extra is answered with ERROR without touching any index.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
            broadcast("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.ERROR", intent);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // No registered map: an existing file is read, else a new empty map is started, which
            // the write below creates.
            if (map == null)
                map = getFileStreamPath(filename).exists() ? AudioCacheMap.read(this, filename) : new AudioCacheMap(null);
            // Path, downloaded flag and status are set together before one write.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(this, filename);
            // SAVED goes out only after write returned without an exception.
            broadcast("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev769632.app969551.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }

    private void broadcast(String action, Intent original) {
        Intent intent = new Intent();
        intent.setAction(action);
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category of an intent
        // has to appear in a filter for it to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply to its request by KEY
        // or PATH.
        if (original.getExtras() != null)
            intent.putExtras(original.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
