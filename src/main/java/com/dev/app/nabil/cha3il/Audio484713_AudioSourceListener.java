/*
 * Forwards stream info for one AudioItem to Audio484713.showTrackInfo, and keeps the returned text
 * of a -3 or -1 response in the owner's lastHtml.
 */
package com.dev.app.nabil.cha3il;

final class Audio484713_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {

	final Audio484713 owner;
	final AudioItem item;
	
	Audio484713_AudioSourceListener(Audio484713 owner_,AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}
	
	@Override
	public void onStreamInfo(StreamInfo info) {
		// The item is the one captured when this listener was made, so the result is always shown
		// for that item.
		owner.showTrackInfo(item,info);
	}

	@Override
	public void onResponse(String html, int responseCode) {
		// Only response codes -3 and -1 store the html; any other code leaves lastHtml unchanged.
		if (responseCode!=-3 && responseCode!=-1) return;
		owner.lastHtml = html;                		
	}

}
