/*
 * Shows the info dialog of Audio484713 for an item without a tag lookup. Like the lookup callback,
 * it clears trackInfoTask and pendingTrackItem and resets the scroll offset.
 */
package com.dev.app.nabil.cha3il;

final class Audio484713_TrackLoadRunnable implements Runnable {
	final Audio484713 owner;
	final AudioItem item;
	
	Audio484713_TrackLoadRunnable(Audio484713 owner_,AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}
	
	@Override
	public void run() {
		// Shows dialog 2 with only the item's own title and description. Every other field is
		// blanked so nothing from an earlier item remains.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// showingTrackInfo is raised before showDialog(2), in the same order as the callback path.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
