/*
 * Base AsyncTask for the track and stream lookups, with static helpers that read a retriever's
 * tags and then release it.
 */
package com.dev.app.nabil.cha3il;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup: each screen's pending lookup is one of these, cancelled with cancel(true)
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** The tags of the data source the retriever was set to; then releases it */
	static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Released here, so the caller must not use the retriever after this call.
		release(retriever);
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// An IOException from release is swallowed, so a lookup never fails during cleanup.
			retriever.release();
		}
		catch (IOException e) {
			// nothing is left to free
		}
	}
}
