package com.mivorio.dev769632.app969551;

/**
 * Audio529162's shape of the track info callbacks, taken by TrackCallbacks and, as a tag listener,
 * by AssetTagReader and RemoteTagReader. A task knows only the URL or descriptor it reads, not the
 * playlist item, so the item argument is null: the screen uses the item it captured.
 */
public interface ITrackCallbacks extends MetadataTask.TagListener {

	/**
	 * The lookup finished; info is TrackInfo.empty() when there are no stream details.
	 */
	void onTrackLoaded(AudioItem item, TrackInfo info);

	/**
	 * The status page or the file could not be read.
	 */
	void onError(AudioItem item);

	/**
	 * This shape carries no tags: a file whose tags could not be read is an error, any other
	 * is loaded without stream details.
	 */
	@Override
	default void onTagsLoaded(String title, String artist, String album, String year) {
		if (title == null && artist == null && album == null && year == null) {
			onError((AudioItem) null);
		}
		else {
			onTrackLoaded(null, TrackInfo.empty());
		}
	}
}
