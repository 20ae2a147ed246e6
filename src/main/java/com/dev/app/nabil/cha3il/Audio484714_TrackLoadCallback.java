/*
 * Completes a tag lookup for one AudioItem in Audio484714. It removes dialog 3, drops
 * pendingLoader and pendingItem, copies the item's title and description and the result's artist,
 * album and year into the trackInfo fields, and opens dialog 2.
 */
package com.dev.app.nabil.cha3il;

/**
 * Fills the owner's track info fields and opens dialog 2 in place of dialog 3. A null trackInfo
 * leaves artist, album and year as empty strings, not null.
 */
final class Audio484714_TrackLoadCallback implements TrackInfoListener  {
	Audio484714_TrackLoadCallback(Audio484714 audio484714, AudioItem item) {      
		owner = audio484714;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		// Both pending references are cleared once the result arrives, so the owner no longer
		// holds the finished loader or its item.
		owner.pendingLoader = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
        
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }
        
		// The shoutcast field is blanked on this path even when trackInfo has values.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
        
		// Resetting the scroll offset starts the dialog at the top for the new item.
		owner.trackInfoScrollY = 0;
        
        // Set before showDialog(2) is called.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
	
	private final Audio484714 owner;
    private final AudioItem item;
	
}
