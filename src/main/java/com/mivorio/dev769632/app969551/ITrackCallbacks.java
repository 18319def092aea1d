package com.mivorio.dev769632.app969551;

/**
 * Audio529162's shape of the track info callbacks, taken by TrackCallbacks. The task knows only
 * the URL it reads, not the playlist item, so the item argument is null: the screen uses the item
 * it captured.
 */
public interface ITrackCallbacks {

	/**
	 * The lookup finished; info is TrackInfo.empty() when there are no stream details.
	 */
	void onTrackLoaded(AudioItem item, TrackInfo info);

	/**
	 * The status page could not be read.
	 */
	void onError(AudioItem item);
}
