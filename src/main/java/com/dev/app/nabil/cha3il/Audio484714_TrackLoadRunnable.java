/*
 * Used in place of a tag lookup for Audio484714. It leaves the owner in the same state as the
 * lookup callback given a null result, with pendingLoader and pendingItem cleared and the scroll
 * offset at 0.
 */
package com.dev.app.nabil.cha3il;

/**
 * Opens the same dialog with only the item's title and description; all lookup fields are blank.
 */
final class Audio484714_TrackLoadRunnable implements Runnable {
	
	Audio484714_TrackLoadRunnable(Audio484714 audio484714, AudioItem item) {
		owner = audio484714;
		this.item = item;		
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.pendingLoader = null;
		owner.pendingItem = null;
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        
        owner.showingTrackInfo = true;
        owner.showDialog(2);		
	}
	
	private final Audio484714 owner;
    private final AudioItem item;
	
}
