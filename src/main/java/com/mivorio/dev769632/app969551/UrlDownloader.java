/*
 * Streams an HTTP response body into a file through an 8 KB buffer. Before any byte is written it
 * checks the status code and content type. It reports progress to an optional listener, which may
 * stop the copy at each report. A completed flag decides in the inner finally whether the file is
 * kept or deleted. The outer finally disconnects the connection on every path.
 */
package com.mivorio.dev769632.app969551;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP. FileDownloader runs it on its worker thread.
 */
public final class UrlDownloader {

    /**
     * setTotalBytes is called first (0 when the server does not say), then
     * getProgressIntervalBytes; onProgress gets the bytes written so far each time another
     * interval is done, and once at the end. Returning true from onProgress stops the download.
     */
    public interface ProgressListener {
        int getProgressIntervalBytes();

        void setTotalBytes(long totalBytes);

        boolean onProgress(long currentBytes);
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private UrlDownloader() {
    }

    /**
     * acceptMimeType, when given, is sent as the Accept header. A response whose type (without
     * parameters) is in unacceptableMimeTypes, e.g. "text/html" for an error page, is refused
     * with an IOException. When stopped by the listener or on failure, the partly written file is
     * deleted and toFile does not exist afterwards.
     */
    public static void download(String fromUri, File toFile, String acceptMimeType,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        // Only builds the connection object; nothing is sent until getResponseCode.
        URLConnection urlConnection = new URL(fromUri).openConnection();
        // HttpsURLConnection extends HttpURLConnection, so https URLs pass this check too.
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URL: " + fromUri);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (acceptMimeType != null && acceptMimeType.length() > 0)
                connection.setRequestProperty("Accept", acceptMimeType);

            // Any 2xx code is accepted. Others throw with the code and message in the text, e.g.
            // "HTTP 404 Not Found: <uri>".
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);

            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before comparing: "Text/HTML; charset=utf-8"
                // becomes "text/html" and matches an entry of " text/html ".
                int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US)))
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }

            long totalBytes = 0;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    // A negative Content-Length is clamped to 0, and one that does not parse also
                    // leaves 0, the same as an absent header.
                    totalBytes = Math.max(0, Long.parseLong(length.trim()));
                } catch (NumberFormatException e) {
                    totalBytes = 0;
                }
            }
            if (listener != null)
                listener.setTotalBytes(totalBytes);
            // The interval is at least 1 byte. Without a listener it is Long.MAX_VALUE, which the
            // check below cannot reach, so onProgress is never called on a null listener.
            long interval = listener != null ? Math.max(1, listener.getProgressIntervalBytes()) : Long.MAX_VALUE;

            File dir = toFile.getParentFile();
            // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
            // below throws instead.
            if (dir != null)
                dir.mkdirs();

            // Stays false on any exception or listener stop, which makes the finally delete the
            // partial file.
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(toFile);
                byte[] buffer = new byte[8192];
                long currentBytes = 0;
                long lastReport = 0;
                boolean stopped = false;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    // With full 8192-byte reads and an interval of 100000, the first report comes
                    // after 13 reads, at 106496 bytes, and the next at 212992. Reads may be
                    // shorter, so the exact points vary.
                    if (currentBytes - lastReport >= interval) {
                        lastReport = currentBytes;
                        if (listener.onProgress(currentBytes)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // Closing before complete is set means a failing close still leaves complete false
                // and the file deleted. Setting out to null keeps the finally from closing it
                // twice.
                out.close();
                out = null;
                if (!stopped) {
                    complete = true;
                    // The end is reported once unless the last interval report already fell on it.
                    // A 4096-byte file with a 1 MB interval gets no report in the loop and one of
                    // 4096 here.
                    if (listener != null && lastReport != currentBytes)
                        listener.onProgress(currentBytes);
                }
            } finally {
                in.close();
                if (out != null)
                    out.close();
                if (!complete)
                    toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
