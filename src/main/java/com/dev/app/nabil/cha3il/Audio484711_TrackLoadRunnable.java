/*
 * Opens the info dialog of Audio484711 for an item without any tag lookup. It drops the pending
 * task and track, blanks artist, album, year and shoutcast, resets the scroll offset and replaces
 * dialog 3 with dialog 2.
 */
package com.dev.app.nabil.cha3il;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audio484711_TrackLoadRunnable implements Runnable {
    final Audio484711 owner;
    final AudioItem item;

    Audio484711_TrackLoadRunnable(final Audio484711 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingMetadataTask = null;
        this.owner.pendingTrack = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // trackInfoShowing is set before showDialog(2), in the same order as the lookup callback,
        // so both paths leave the owner in the same state.
        this.owner.trackInfoShowing = true;
        this.owner.showDialog(2);
    }
}
