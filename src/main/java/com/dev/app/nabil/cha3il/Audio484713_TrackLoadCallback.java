/*
 * Turns a finished tag lookup for one AudioItem into the info dialog of Audio484713. It clears
 * trackInfoTask and pendingTrackItem, fills the trackInfo fields from the item and the result, and
 * shows dialog 2.
 */
package com.dev.app.nabil.cha3il;

final class Audio484713_TrackLoadCallback implements TrackInfoListener {
	final Audio484713 owner;
	final AudioItem item;
	
	Audio484713_TrackLoadCallback(Audio484713 owner_,AudioItem item_) {
		this.owner = owner_;
		this.item = item_;
	}
	
	@Override
	public void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null result, which AssetMetadataTask delivers when the retriever cannot open the
		// asset, gives empty artist, album and year.
		if (info!=null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";		
		}
		// Always cleared so no value from an earlier item remains.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The scroll offset is reset so the dialog opens at the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);

	}
}
