package com.dev.app.nabil.cha3il;

/** Receives the tags that AssetMetadataTask or StreamMetadataTask read, on the main thread */
public interface TrackInfoListener {

	/** trackInfo is null when the file could not be read */
	void onTrackInfo(TrackInfo trackInfo);
}
