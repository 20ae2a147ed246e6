package com.dev.app.nabil.cha3il;

/**
 * Fills the track info fields of an Audio484710 for one item, then shows dialog 2.
 */
final class TrackLoadCallbackAlt implements TrackInfoListener {
    final Audio484710 audio;
    final AudioItem item;

    TrackLoadCallbackAlt(Audio484710 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        final Audio484710 audio = this.audio;
        final AudioItem item = this.item;

        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        Audio484710.access$5300(audio);
        audio.trackInfoTitle = item.title;

        // With null track info, artist, album and year become empty strings. Title and description
        // always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio484710.access$5100(audio);
        audio.showingTrackInfo = true;

        Audio484710.access$5500(audio);
        audio.showDialog(2);
    }
}
