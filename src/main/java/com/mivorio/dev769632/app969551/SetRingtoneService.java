/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type extras, and getDirectory turns the type into a shared folder name.
 * store copies the track there through copyTrack and registers it, and the MediaStore URI it
 * returns becomes the system default for that type. Success and handled failures each end in a
 * local broadcast. localBroadcastManager is set in onCreate, which runs before any intent is
 * handled.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies one track to the shared folder for its sound type, registers it with MediaStore and
 * makes it the default ringtone, notification sound or alarm. The result is a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    LocalBroadcastManager localBroadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev769632.app969551.SetRingtoneService.AUDIO_FOLDER");
        // -1 matches no RingtoneManager type, so a missing type extra makes getDirectory return
        // null and the request is rejected as invalid.
        int type = intent.getIntExtra("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_TYPE", -1);
        String directory = getDirectory(type);
        if (item == null || TextUtils.isEmpty(item.uri) || directory == null) {
            broadcastError(getString(R.string.error_invalid_parameters), intent);
            return;
        }
        try {
            Uri uri = store(item, folder, directory, type);
            // Reached only after the track is stored and registered; a SecurityException from here
            // or from store is reported like an I/O failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcastSet(intent);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // Some exceptions carry no message; toString then gives at least the exception's class
            // name.
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString(), intent);
        }
    }

    /**
     * Maps a sound type to its public folder name; any other value, including the -1 default,
     * gives null.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into the shared folder for its sound type and registers it with MediaStore.
     * From Android 10 MediaStore owns the file: the row is inserted pending, the track written
     * through it, then published. Before that the file is written to the public folder and
     * registered by its path, replacing an earlier row for that path. A failed copy leaves no row.
     */
    private Uri store(AudioItem item, String folder, String directory, int type) throws IOException {
        // Assets keep their own last path segment; for other items the name is guessed from the
        // URL alone, as no Content-Disposition or MIME type is passed.
        String filename = item.isAsset() ? new File(item.uri).getName()
                : URLUtil.guessFileName(item.uri, null, null);
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? filename : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(filename));
        // Exactly one of the three flags is true, the one matching the type getDirectory accepted,
        // and the track is never marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // While IS_PENDING is 1 the new row is hidden from other apps, and this app can write
            // the file through its URI.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            if (uri == null)
                throw new IOException("MediaStore refused " + filename);
            try {
                copyTrack(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // Deleting the pending row also removes its partly written file; the original
                // exception is rethrown, so the caller sees the copy failure.
                resolver.delete(uri, null, null);
                throw e;
            }
            // The update sends only IS_PENDING, so the columns from the insert are cleared rather
            // than written again.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // An existing folder skips mkdirs; if the folder cannot be made, the request fails before
        // any file is opened.
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("Unable to create " + dir.getAbsolutePath());
        File file = new File(dir, filename);
        try {
            copyTrack(item, folder, new FileOutputStream(file));
        } catch (IOException e) {
            // Nothing is registered with MediaStore yet at this point, so removing the partial
            // file is the only cleanup.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        Uri collection = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row already registered for this path keeps a track that is set again from
        // appearing twice in MediaStore.
        resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(collection, values);
        if (uri == null)
            throw new IOException("MediaStore refused " + path);
        return uri;
    }

    /**
     * An asset is read from the playlist's asset folder, anything else over HTTP. The stream is
     * closed in any case.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // resolver.openOutputStream can return null; throwing inside the try lets store's
            // catch delete the pending row.
            if (out == null)
                throw new IOException("No stream to write " + item.uri);
            // With a folder extra, folder "sounds" and uri "bell.ogg" open "sounds/bell.ogg";
            // without one, item.uri is the whole asset path.
            if (item.isAsset()) {
                in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Up to 15 s to connect and 30 s between reads, so a stalled server fails the
                // request instead of blocking the worker thread.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Any status but 200 fails the copy, including a redirect the connection did not
                // follow itself.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + item.uri);
                in = connection.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            // out is closed first and its close exception is not caught, because closing can write
            // the last buffered bytes; the input's close errors are ignored.
            if (out != null)
                out.close();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String getMimeType(String filename) {
        int dot = filename.lastIndexOf('.');
        String mimeType = null;
        if (dot >= 0)
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    filename.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/*";
    }

    /**
     * Every extra of the request is echoed, including item and type, so a receiver can tell which
     * request finished.
     */
    private void broadcastSet(Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.SetRingtoneService.RINGTONE_SET");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original.getExtras() != null)
            intent.putExtras(original.getExtras());
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String errorMessage, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original.getExtras() != null)
            intent.putExtras(original.getExtras());
        // Put after the copied extras, so it replaces any ERROR_MESSAGE the request itself
        // carried.
        intent.putExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }
}
