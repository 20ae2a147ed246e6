/*
 * Opens the info dialog of Audio484720 for an item without a tag lookup, dropping trackInfoTask
 * and pendingInfoItem and resetting the scroll offset.
 */
package com.dev.app.nabil.cha3il;

final class Audio484720_TrackLoadRunnable implements Runnable {
	final Audio484720 audio;
	final AudioItem item;

	Audio484720_TrackLoadRunnable( Audio484720 audio, AudioItem item ) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
	    // Shows dialog 2 with only the item's title and description. Every other track field is
	    // set to empty.
	    audio.removeDialog( 3 );							
		audio.trackInfoTask = null;
		audio.pendingInfoItem = null;
		
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.trackInfoScrollY = 0;
		
	    // The flag is raised before showDialog(2), in the same order as the lookup callback.
	    audio.showingTrackInfo = true;
		audio.showDialog( 2 );
	}
};
