/*
 * Turns a stream URL into the server's 7.html address, fetches that page over HTTP and parses its
 * comma-separated body into a TrackInfo. fetch drives the steps: statusPageUrl, then read, then
 * parse. A failure at any step yields null. The instance keeps one errorCode, which fetch resets
 * on every call and getErrorCode reports afterwards, so read it right after the fetch it
 * describes. A read or URL failure gives ERROR_NOT_READ, and an unparsable body gives
 * ERROR_NOT_STATUS_PAGE.
 */
package com.mivorio.dev769632.app969551;

import android.text.Html;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast server's status page, 7.html beside the stream URL, into a TrackInfo. The page
 * body is "CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * It blocks: TrackCallbacks runs it off the main thread.
 */
public final class TrackInfoFetcher {

	/**
	 * The page could not be read: no connection, or an HTTP error.
	 */
	public static final int ERROR_NOT_READ = -1;
	/**
	 * The page was read but is not a status page.
	 */
	public static final int ERROR_NOT_STATUS_PAGE = -3;

	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Told how a lookup ended. onError gets the stream URL whose page failed and one of the codes
	 * above; TrackInfo.empty() then follows through onTrackInfo.
	 */
	public interface TrackCallback {
		void onError(String html, int errorCode);
		void onTrackInfo(TrackInfo trackInfo);
	}

	/**
	 * Holds 0 after a successful fetch and one of the ERROR_ codes after a failed one.
	 */
	private int errorCode;

	/**
	 * @return the info, or null with getErrorCode() telling why
	 */
	public TrackInfo fetch(String streamUrl) {
		errorCode = 0;
		String body;
		try {
			// A malformed stream URL throws MalformedURLException, a subclass of IOException, so
			// it also ends as ERROR_NOT_READ.
			body = read(statusPageUrl(streamUrl));
		} catch (IOException exception) {
			exception.printStackTrace();
			errorCode = ERROR_NOT_READ;
			return null;
		}
		TrackInfo info = parse(body);
		if (info == null) {
			errorCode = ERROR_NOT_STATUS_PAGE;
		}
		return info;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Scheme, host and port of the stream, then "/7.html": "http://host:8000/;" gives
	 * "http://host:8000/7.html".
	 */
	static URL statusPageUrl(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast answers 7.html only to a browser; anything else gets the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// getResponseCode sends the request. Any code but 200, including other 2xx codes, is
			// turned into an IOException.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			return Playlist.readAll(connection.getInputStream());
		} finally {
			// Runs on success and on every throw, so no path leaves the connection open.
			connection.disconnect();
		}
	}

	/**
	 * Null when the body does not hold six numbers and a song title. The title may itself contain
	 * commas and HTML entities.
	 */
	static TrackInfo parse(String html) {
		// The tags are searched in a lower-cased copy, so "<BODY>" matches as well as "<body>".
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body>");
		int end = lower.lastIndexOf("</body>");
		// A missing closing tag gives end == -1, and a closing tag before the opening one gives
		// end < start; both are rejected.
		if (start < 0 || end < start) {
			return null;
		}
		// A limit of 7 keeps every comma after the sixth inside the title:
		// "<body>5,1,9,100,4,128,Song, Part 2</body>" splits into six numbers and "Song, Part 2".
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length != 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Trimming lets " 5 " parse. Any non-integer field, an empty one included, rejects
				// the whole page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException exception) {
			return null;
		}
		// Html.fromHtml decodes entities such as "&amp;" and drops tags before the title is
		// trimmed.
		String songTitle = Html.fromHtml(fields[6]).toString().trim();
		// Order on the page: current, status, peak, max, unique, bitrate.
		return new TrackInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], songTitle);
	}
}
