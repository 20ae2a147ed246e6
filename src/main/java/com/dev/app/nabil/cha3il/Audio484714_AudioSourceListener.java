/*
 * Passes stream info for one AudioItem on to Audio484714.showTrackInfo, and records the first
 * argument of a -1 or -3 response in the owner's lastUrl.
 */
package com.dev.app.nabil.cha3il;

final class Audio484714_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {
	Audio484714_AudioSourceListener(Audio484714 audio484714, AudioItem item) {  
		owner = audio484714;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public void onResponse(String baseUrl, int status) {
		// Only statuses -1 and -3 record the base URL; every other status is ignored.
		switch (status) {
		case -1:
		case -3:
			// A later matching response overwrites the stored value.
			owner.lastUrl = baseUrl;
			break;
		}
	}
	
	private final Audio484714 owner;
    private final AudioItem item;
	
}
