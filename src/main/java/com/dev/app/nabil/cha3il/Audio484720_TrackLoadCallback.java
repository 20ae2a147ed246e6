/*
 * Finishes a tag lookup for one AudioItem in Audio484720. It fills the owner's track fields from
 * the item and the result and replaces dialog 3 with dialog 2.
 */
package com.dev.app.nabil.cha3il;

final class Audio484720_TrackLoadCallback implements TrackInfoListener {
	final Audio484720 audio;
	final AudioItem item;
	
	Audio484720_TrackLoadCallback( Audio484720 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo( TrackInfo trackInfo ) {
    	// Closes dialog 3 and stops the lookup before filling the fields. A null trackInfo sets
    	// artist, album and year to empty strings rather than null.
    	audio.removeDialog( 3 );							
		audio.trackInfoTask = null;
		audio.pendingInfoItem = null;
		audio.trackTitle = item.title;
		if( trackInfo != null ) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			// The chained assignment gives all three fields the same empty string.
			audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
		}
		// Title and description always come from the item, whatever the lookup returned.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		// The scroll offset returns to 0, and showingTrackInfo is set before showDialog(2).
		audio.trackInfoScrollY = 0;

	    audio.showingTrackInfo = true;
	    audio.showDialog( 2 );
    }
};
