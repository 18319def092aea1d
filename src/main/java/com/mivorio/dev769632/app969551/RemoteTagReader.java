/*
 * doInBackground points a MediaMetadataRetriever at the first URL and reads its tags with
 * readTags; onPostExecute passes the result, which may be null, to the listener.
 */
package com.mivorio.dev769632.app969551;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the network, by its URL.
 */
public class RemoteTagReader extends MetadataTask<String, TrackMetadata> {

	private final MetadataTask.TagListener listener;

	public RemoteTagReader(MetadataTask.TagListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only urls[0] is read; any later URLs are ignored.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException exception) {
			exception.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata tags) {
		if (!isCancelled()) {
			deliver(listener, tags);
		}
	}
}
