/*
 * Runs one load per start intent on IntentService's worker thread. Each intent gets exactly one
 * local broadcast in answer, except a null intent, which gets none.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Reads a cache index file (FILENAME) from the app's files directory and registers the map with
 * AudioCacheService.putCache under that name before broadcasting LOADED; FILE_NOT_FOUND when there
 * is no such file, ERROR when it cannot be read. MERGE_AND_DELETE is passed back on every result.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", false);
        // A missing or empty name is reported as ERROR, not FILE_NOT_FOUND, and the broadcast
        // carries that null or empty name back.
        if (filename == null || filename.length() == 0) {
            broadcast("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
            return;
        }
        if (!getFileStreamPath(filename).exists()) {
            broadcast("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // The map is registered before LOADED is sent, so a receiver can fetch it with
            // AudioCacheService.getCache at once.
            AudioCacheService.putCache(filename, map);
            broadcast("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.LOADED", filename, mergeAndDelete);
        } catch (IOException | JSONException e) {
            // A parse failure, including an unknown status name, ends here. putCache is not
            // called, so whatever map was registered under that name before stays registered.
            e.printStackTrace();
            broadcast("com.mivorio.dev769632.app969551.AudioCacheLoader.broadcast.ERROR", filename, mergeAndDelete);
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app hear it.
     */
    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
