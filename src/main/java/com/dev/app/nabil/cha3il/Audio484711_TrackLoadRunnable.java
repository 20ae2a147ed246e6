package com.dev.app.nabil.cha3il;

/**
 * Shows the info dialog with only the item's title and description.
 */
final class Audio484711_TrackLoadRunnable implements Runnable {
    final Audio484711 this$0;
    final AudioItem val$a;

    Audio484711_TrackLoadRunnable(final Audio484711 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingMetadataTask = null;
        this.this$0.pendingTrack = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.trackInfoShowing = true;
        this.this$0.showDialog(2);
    }
}
