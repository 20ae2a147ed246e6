/*
 * Forwards stream info for one AudioItem to Audio484720.showTrackInfo, and keeps the HTML of a -3
 * or -1 response in lastBadHtml.
 */
package com.dev.app.nabil.cha3il;

final class Audio484720_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {
	final Audio484720 audio;
	final AudioItem item;
	
	Audio484720_AudioSourceListener( Audio484720 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo( StreamInfo track ) {
		audio.showTrackInfo( item, track );
	}
	
	@Override
	public final void onResponse( String netRadioHTML, int status ) {
		// Only status codes -3 and -1 keep the received HTML in lastBadHtml. All other codes are
		// ignored.
		switch( status ) {
		
			case -3:
			case -1:
				// A later matching response replaces the stored text.
				audio.lastBadHtml = netRadioHTML;
				break;
			
			default:
				break;
		}
	}
};
