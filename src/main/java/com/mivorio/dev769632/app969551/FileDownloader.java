/*
 * Downloads run one at a time on the IntentService worker thread: onHandleIntent reads the source
 * URI and target path from the intent extras, downloadFile holds a Wi-Fi lock while
 * UrlDownloader.download writes the file, and each stage is sent as a local broadcast carrying the
 * request's extras. Cancel requests are acted on in onStartCommand on the main thread before they
 * reach the queue. They set the shared volatile cancelled flags that onHandleIntent and the
 * current ProgressCallback both check, and onDestroy sets the same flags when the service stops.
 */
package com.mivorio.dev769632.app969551;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Turns one download's progress calls into PROGRESS broadcasts; the service keeps the current
     * instance in listener so a cancel can reach it while the transfer runs.
     */
    private final class ProgressCallback implements UrlDownloader.ProgressListener {

        private String fromUri;

        /**
         * Stays 0 until the downloader calls setTotalBytes, so until then the interval is the 2 MB
         * floor.
         */
        private long totalBytes;

        private Intent sourceIntent;

        /**
         * Written on the main thread by onStartCommand or onDestroy and read on the worker thread,
         * hence volatile.
         */
        volatile boolean cancelled;

        ProgressCallback(String fromUri, Intent sourceIntent){
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        // Bytes between progress reports: 5% of the total, but no less than 2 MB.
        @Override
        public final int getProgressIntervalBytes() {
            // For a 100 MB total, 5% is 5 MB, so reports come every 5 MB; for 10 MB, 5% is 0.5 MB
            // and the 2 MB floor applies.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, currentBytes, totalBytes, sourceIntent);
            // The flag is handed back to the downloader, and once it is set no further progress
            // broadcasts go out.
            return cancelled;
        }
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * fromUri and timestamp describe the running download; onHandleIntent writes them on the
     * worker thread, and onStartCommand reads them to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced by downloadFile for each download; null until the first one starts.
     */
    ProgressCallback listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled, so its next onProgress call returns true.
        cancelled = true;
        if (listener != null)
            listener.cancelled = cancelled;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev769632.app969551.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra
                        ("com.mivorio.dev769632.app969551.extra.FROM_URI");
                long cancelTs = intent.getLongExtra
                        ("com.mivorio.dev769632.app969551.extra.TIMESTAMP", 0);
                // A cancel fails this check only when both stamps are set and the cancel is older.
                // For example, a cancel stamped 100 does not stop a download stamped 200, while a
                // 0 on either side passes.
                boolean timestampOkay = cancelTs == 0 || timestamp == 0 || cancelTs >= timestamp;
                // A cancel with no URI stops whatever is running; otherwise the URI must be
                // non-empty, equal the current fromUri and pass the timestamp check.
                if (cancelUri == null || (cancelUri.length() > 0
                        && cancelUri.equals(fromUri) && timestampOkay)) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = cancelled;
                    // The flags are set before stopSelf, so the running download sees the cancel
                    // even before onDestroy runs.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand; the download it stops reports CANCELLED.
        if ("com.mivorio.dev769632.app969551.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.FROM_URI");
        // A missing timestamp reads as 0, which onStartCommand lets any cancel match.
        timestamp = intent.getLongExtra("com.mivorio.dev769632.app969551.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.TO_PATH");
        String acceptMimeType = intent.getStringExtra("com.mivorio.dev769632.app969551.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.mivorio.dev769632.app969551.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true. When it is false and the target exists, downloadFile returns
        // that file untouched and DOWNLOADED is still broadcast.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev769632.app969551.extra.OVERWRITE", true);
        // Checked here so a bad request gets an ERROR broadcast rather than only a null from
        // downloadFile.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File toFile = downloadFile(fromUri, toPath, acceptMimeType,
                unacceptableMimeTypes, overwrite, intent);
        // Checked after downloadFile returns, so a download cancelled mid-transfer reports
        // CANCELLED instead of DOWNLOADED even though a file was returned.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // Past the parameter check, a null file means downloadFile already broadcast an ERROR.
        if (toFile != null)
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
    }

    /**
     * Each broadcast helper first copies every extra of the original request, then sets its own
     * keys over them, so receivers can match a report to the request by any extra they sent.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev769632.app969551.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.mivorio.dev769632.app969551.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev769632.app969551.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the written file, the existing file when overwrite is off, or null after an ERROR
     * broadcast for an IOException. The IllegalArgumentException for an unnamable directory target
     * is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptMimeType,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null)
            return null;
        File toFile = new File(toPath);
        // For a directory target, the name is guessed from the URL; a URL ending in
        // /files/report.pdf saves as report.pdf inside the directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                toFile = new File(toFile, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }
        if (!overwrite && toFile.exists())
            return toFile;
        WifiManager.WifiLock wifiLock = null;
        try {
            wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFilePath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toFilePath, intent);
            // The listener gets its own copy of the request intent and is stored in the field so
            // onStartCommand and onDestroy can flag it.
            listener = new ProgressCallback(fromUri, new Intent(intent));
            UrlDownloader.download(fromUri, toFile, acceptMimeType, unacceptableMimeTypes, listener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld prevents releasing a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

}
