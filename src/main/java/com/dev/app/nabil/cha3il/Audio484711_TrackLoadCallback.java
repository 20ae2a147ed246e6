/*
 * Turns the result of a tag lookup for one AudioItem into the info dialog of Audio484711. It drops
 * the owner's pending task and track, copies the item's title and description and the looked-up
 * artist, album and year into the owner's trackInfo fields, resets the scroll offset, and then
 * opens dialog 2 in place of dialog 3.
 */
package com.dev.app.nabil.cha3il;

    /**
     * Fills the track info fields before showDialog(2) so the dialog reads the new values. Title
     * and description always come from the item, not from the lookup.
     */
    final class Audio484711_TrackLoadCallback implements TrackInfoListener {
        final Audio484711 owner;
        final AudioItem item;

        Audio484711_TrackLoadCallback(final Audio484711 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed first, so it is gone before dialog 2 appears.
            this.owner.removeDialog(3);
            // Both pending references are dropped once the result arrives, so the owner no longer
            // holds the finished task or its track.
            this.owner.pendingMetadataTask = null;
            this.owner.pendingTrack = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null result shows blank artist, album and year instead of values left over from an
            // earlier item.
            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            }
            else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // Always cleared, because this path has no stream info.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            // Resetting trackInfoScrollY to 0 starts the new item at the top instead of at an
            // earlier item's offset.
            this.owner.trackInfoScrollY = 0;
            this.owner.trackInfoShowing = true;
            this.owner.showDialog(2);
        }
    }
