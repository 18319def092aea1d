/*
 * doInBackground runs a TrackInfoFetcher on the first URL and keeps the URL and the fetcher's
 * error code in fields for onPostExecute. onPostExecute routes the result to whichever callback
 * the constructor was given; the other callback field stays null.
 */
package com.mivorio.dev769632.app969551;

/**
 * Looks up a live stream's details on its Shoutcast status page. It executes on the stream URL.
 * A page that fails is reported through TrackInfoFetcher.TrackCallback.onError with the stream URL,
 * so the screen can remember it, and then TrackInfo.empty() is delivered.
 */
public class TrackCallbacks extends MetadataTask<String, TrackInfo> {

	/**
	 * Audio529157's shape of a result listener: only the result, TrackInfo.empty() when the page
	 * failed.
	 */
	public interface Listener {
		void onTrackInfoLoaded(TrackInfo info);
	}

	private final TrackInfoFetcher.TrackCallback callback;
	private final ITrackCallbacks trackCallbacks;
	private String streamUrl;
	private int errorCode;

	/**
	 * Takes a TrackInfoFetcher.TrackCallback such as the screens' StreamInfoCallback.
	 */
	public TrackCallbacks(TrackInfoFetcher.TrackCallback callback) {
		this.callback = callback;
		this.trackCallbacks = null;
	}

	/**
	 * A failing page goes to onError alone; onTrackLoaded gets the details.
	 */
	public TrackCallbacks(ITrackCallbacks callbacks) {
		this.callback = null;
		this.trackCallbacks = callbacks;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		TrackInfoFetcher fetcher = new TrackInfoFetcher();
		TrackInfo info = fetcher.fetch(streamUrl);
		errorCode = fetcher.getErrorCode();
		return info;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// A cancelled task reports to neither callback.
		if (isCancelled()) {
			return;
		}
		// This style gets null as its first argument either way, and no empty TrackInfo follows an
		// error.
		if (trackCallbacks != null) {
			if (info != null) {
				trackCallbacks.onTrackLoaded(null, info);
			}
			else {
				trackCallbacks.onError(null);
			}
			return;
		}
		// A null result means the fetch failed; the empty details that follow mean onTrackInfo is
		// called once per finished task, failed or not.
		if (info == null) {
			callback.onError(streamUrl, errorCode);
			info = TrackInfo.empty();
		}
		callback.onTrackInfo(info);
	}
}
