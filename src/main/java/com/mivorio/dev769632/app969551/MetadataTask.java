/*
 * Shared helpers for the tag-reading tasks. readTags pulls four tags from a MediaMetadataRetriever
 * whose source is set, and release frees it without letting a failure escape. deliver turns a
 * TrackMetadata, or its absence, into a TagListener call.
 */
package com.mivorio.dev769632.app969551;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track info dialog. The screens keep the running one
 * so that cancelling the progress dialog, or leaving the screen, can cancel it; a cancelled task
 * reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Receives a file's tags on the main thread. Tags the file does not carry are null; all four
	 * are null when the file could not be read.
	 */
	public interface TagListener {
		void onTagsLoaded(String title, String artist, String album, String year);
	}

	/**
	 * Reads title, artist, album and year from a retriever whose data source is set.
	 */
	static TrackMetadata readTags(MediaMetadataRetriever retriever) {
		// extractMetadata returns null for a key the file lacks, so each field of the result may
		// be null on its own.
		return new TrackMetadata(
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever) {
		// A failing release is only logged, so cleanup run after a lookup cannot replace its
		// result with an exception.
		try {
			retriever.release();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Hands the tags to the listener; null tags (nothing could be read) give four nulls.
	 */
	static void deliver(TagListener listener, TrackMetadata tags) {
		if (tags != null) {
			listener.onTagsLoaded(tags.title, tags.artist, tags.album, tags.year);
		}
		else {
			listener.onTagsLoaded(null, null, null, null);
		}
	}
}
