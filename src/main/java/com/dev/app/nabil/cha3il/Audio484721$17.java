package com.dev.app.nabil.cha3il;

final class Audio484721$17 implements TrackInfoListener {

    Audio484721$17(final Audio484721 parent, final AudioItem item) {
        this.outer = parent;
        this.item = item;
    }

    private final Audio484721 outer;
    private final AudioItem item;

    @Override
    public final void onInfoLoaded(final TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio484721.access$5300(outer);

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

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = this.item.description;
        Audio484721.access$5100(outer);

        // The flag is set before showDialog(2) so the dialog sees it.
        outer.showingTrackInfo = true;
        Audio484721.access$5500(outer);
        outer.showDialog(2);
    }
}
