/*
 * Reads track tags from an asset on a background task. doInBackground points a
 * MediaMetadataRetriever at the asset's byte range, closes the descriptor and passes the retriever
 * to readTags. onPostExecute then hands the result, or null, to the listener on the main thread.
 */
package com.dev.app.nabil.cha3il;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track; closes the descriptor it is given */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		// Only the first argument is used, and execute must be given at least one descriptor.
		AssetFileDescriptor afd = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length limit reading to this asset's slice of the file that the
			// descriptor points into.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		catch (RuntimeException e) {
			release(retriever);
			// The null result reaches onPostExecute, so the listener receives null when the asset
			// cannot be read.
			return null;
		}
		finally {
			try {
				// This finally block runs on both the failure and success paths, so the descriptor
				// is always closed before readTags runs.
				afd.close();
			}
			catch (IOException e) {
				// the retriever holds its own reference
			}
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		listener.onTrackInfo(trackInfo);
	}
}
