/*
 * AsyncTask that opens a MediaMetadataRetriever on the first uri in the background and hands the
 * tags, or null, to the listener on the main thread.
 */
package com.dev.app.nabil.cha3il;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a track by its URI (a path, file: or http: URI) */
public class StreamMetadataTask extends TrackInfoLoader<String, TrackInfo> {

	private final TrackInfoListener listener;

	public StreamMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0]);
		}
		catch (RuntimeException e) {
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
