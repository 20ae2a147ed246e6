/*
 * Finishes a tag lookup for one AudioItem in Audio484721. It drops metadataTask and trackInfoItem,
 * fills the trackInfo fields from the item and the result, and opens dialog 2.
 */
package com.dev.app.nabil.cha3il;

final class Audio484721_TrackLoadCallback implements TrackInfoListener {

    Audio484721_TrackLoadCallback(final Audio484721 parent, final AudioItem item) {
        this.outer = parent;
        this.item = item;
    }

    private final Audio484721 outer;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // Both references are cleared once the result is in, so the owner keeps no finished task
        // or item.
        outer.metadataTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = this.item.title;

        // With no info, the fields are blanked so values from a previously shown track never
        // remain.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The shoutcast field is blanked on this path even when info has values, and the scroll
        // offset goes back to 0.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;

        // The flag is set before showDialog(2) so the dialog sees it.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
