/*
 * Adapts the four-string tag listener into one call carrying a TrackMetadata, so callers implement
 * only onMetadata.
 */
package com.mivorio.dev769632.app969551;

/**
 * Receives a file's tags as one object, on the main thread. A callback is a tag listener too,
 * so it can be handed to AssetTagReader and RemoteTagReader.
 */
public interface MetadataCallback extends MetadataTask.TagListener {

	/**
	 * @param metadata the tags read, or null when none could be read
	 */
	void onMetadata(TrackMetadata metadata);

	@Override
	default void onTagsLoaded(String title, String artist, String album, String year) {
		// Only all four missing counts as nothing read. A file with just a title gives a
		// TrackMetadata with three nulls.
		if (title == null && artist == null && album == null && year == null) {
			onMetadata(null);
		}
		else {
			onMetadata(new TrackMetadata(title, artist, album, year));
		}
	}
}
