/*
 * Reads a track's tags from an asset descriptor through MediaMetadataRetriever. The result, or
 * null when reading fails, goes to the listener given at construction, unless the task was
 * cancelled first.
 */
package com.mivorio.dev769632.app969551;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets. It executes on the descriptor the screen opened
 * and closes it when done.
 */
public class AssetTagReader extends MetadataTask<AssetFileDescriptor, TrackMetadata> {

	private final MetadataTask.TagListener listener;

	public AssetTagReader(MetadataTask.TagListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
		// Only the first descriptor is used, so at least one must be passed.
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException exception) {
			exception.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, so the retriever is released and the
			// descriptor closed whatever readTags does.
			release(retriever);
			try {
				fd.close();
			} catch (IOException exception) {
				exception.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata tags) {
		if (!isCancelled()) {
			deliver(listener, tags);
		}
	}
}
