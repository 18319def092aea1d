/*
 * Saves one registered cache map per start intent and reports the outcome by local broadcast.
 * onStartCommand first puts the service in the foreground; IntentService then queues the intent
 * for onHandleIntent on its worker thread.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.putCache registered under FILENAME to the file of that
 * name in the app's files directory, then broadcasts SAVED, or ERROR when there is no such map or
 * the write fails. Started with ContextCompat.startForegroundService, so from O on each start puts
 * it in the foreground until its work is done.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Notification id passed to startForeground for this service.
     */
    private static final int NOTIFICATION_ID = 0x5A7E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The short foreground notification of the cache's helper services, on AudioCacheService's
     * "audio_cache" channel.
     */
    static void showForegroundNotification(Service service, int id) {
        // Below O nothing happens and the service is not made foreground; the channel and
        // notification exist only from O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("audio_cache", service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Runs on every start; an existing channel with the same id is kept rather than
            // duplicated.
            manager.createNotificationChannel(channel);
            // The channel id here has to match the one created above, or the notification has no
            // channel on O and later.
            Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                    .setContentTitle(service.getString(R.string.app_name))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before the intent is queued, so the service goes foreground right after every
        // start, a null intent included, as startForegroundService requires.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FILENAME");
        // null when nothing is registered under the name; then no file is written and ERROR is
        // sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            broadcast("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        try {
            // If the write fails the earlier file content stays, because AudioCacheMap.write
            // completes the AtomicFile only after all bytes are written.
            map.write(this, filename);
            broadcast("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast("com.mivorio.dev769632.app969551.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    /**
     * Unlike AudioCacheLoader's broadcasts, this one carries only FILENAME.
     */
    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
