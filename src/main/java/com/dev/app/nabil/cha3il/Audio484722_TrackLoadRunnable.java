/*
 * Opens the info dialog of Audio484722 for an item without a tag lookup. It ends in the same state
 * as the callback given a null result: only title and description carry values, pending references
 * are cleared, and the scroll offset is 0.
 */
package com.dev.app.nabil.cha3il;

final class Audio484722_TrackLoadRunnable implements Runnable {

	Audio484722_TrackLoadRunnable(final Audio484722 audio484722, final AudioItem audioItem) {
		owner = audio484722;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.infoTask = null;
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

	final Audio484722 owner;
	final AudioItem item;
}
