package com.dev.app.nabil.cha3il;

    /**
     * Fills the track info fields before showDialog(2) so the dialog reads the new values. Title
     * and description always come from the item, not from the lookup.
     */
    final class Audio484711_TrackLoadCallback implements TrackInfoListener {
        final Audio484711 this$0;
        final AudioItem val$a;

        Audio484711_TrackLoadCallback(final Audio484711 this$0, final AudioItem val$a) {
            this.this$0 = this$0;
            this.val$a = val$a;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.this$0.removeDialog(3);
            this.this$0.pendingMetadataTask = null;
            this.this$0.pendingTrack = null;
            this.this$0.trackInfoTitle = this.val$a.title;
            // A null result shows blank artist, album and year instead of values left over from an
            // earlier item.
            if (trackInfo != null) {
                this.this$0.trackInfoArtist = trackInfo.artist;
                this.this$0.trackInfoAlbum = trackInfo.album;
                this.this$0.trackInfoYear = trackInfo.year;
            }
            else {
                this.this$0.trackInfoArtist = "";
                this.this$0.trackInfoAlbum = "";
                this.this$0.trackInfoYear = "";
            }
            // Always cleared, because this path has no stream info.
            this.this$0.trackInfoShoutcast = "";
            this.this$0.trackInfoDescription = this.val$a.description;
            this.this$0.trackInfoScrollY = 0;
            this.this$0.trackInfoShowing = true;
            this.this$0.showDialog(2);
        }
    }
