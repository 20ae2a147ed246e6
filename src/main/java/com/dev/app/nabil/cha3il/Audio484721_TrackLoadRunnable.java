/*
 * Opens the info dialog of Audio484721 for an item without a tag lookup, leaving the same state as
 * the callback given a null result.
 */
package com.dev.app.nabil.cha3il;

final class Audio484721_TrackLoadRunnable implements Runnable {

    Audio484721_TrackLoadRunnable(final Audio484721 parent, final AudioItem item) {
        this.outer = parent;
        this.item = item;
    }

    private final Audio484721 outer;
    private final AudioItem item;

    @Override
    public final void run() {
        // Fills in the same fields as a successful lookup, but only title and description carry
        // values. The rest are blanked.
        outer.removeDialog(3);
        // Dropping metadataTask and trackInfoItem here matches the callback, so neither path
        // leaves a pending lookup reference.
        outer.metadataTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = this.item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        outer.trackInfoScrollY = 0;

        // Set before showDialog(2), as on the success path.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
