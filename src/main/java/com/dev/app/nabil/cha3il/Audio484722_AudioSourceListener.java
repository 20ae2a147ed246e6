/*
 * Passes stream info for one AudioItem to Audio484722.showTrackInfo, and records the text of a -3
 * or -1 response in lastBadHtml.
 */
package com.dev.app.nabil.cha3il;

final class Audio484722_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {

	Audio484722_AudioSourceListener(final Audio484722 audio484722, final AudioItem audioItem) {
		owner = audio484722;
		item = audioItem;
	}
 
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	/**
	 * Any other status code leaves the previously stored lastBadHtml unchanged.
	 */
	@Override
	public final void onResponse(final String lastBadHtml, final int statusCode) {
		// Only remember the response for these two status codes
		if (statusCode == -3 || statusCode == -1) {
			// A later matching response overwrites the stored text.
			owner.lastBadHtml = lastBadHtml;
		}
	}
	
	final Audio484722 owner;
	final AudioItem item;
}
