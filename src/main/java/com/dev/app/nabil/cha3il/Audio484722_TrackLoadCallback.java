/*
 * Finishes a tag lookup for one AudioItem in Audio484722. It clears infoTask and pendingItem,
 * fills the trackInfo fields, and replaces dialog 3 with dialog 2.
 */
package com.dev.app.nabil.cha3il;

final class Audio484722_TrackLoadCallback implements TrackInfoListener {

	Audio484722_TrackLoadCallback(final Audio484722 audio484722, final AudioItem audioitem) {
		owner = audio484722;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result gives artist, album and year the same empty string, so no earlier
			// track's values remain.
			owner.trackInfoAlbum = owner.trackInfoArtist = owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio484722 owner;
	final AudioItem item;
}
