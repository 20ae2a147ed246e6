package com.dev.app.nabil.cha3il;

/**
 * Shows track info for an item without looked-up details: artist, album, year and shoutcast are
 * always empty.
 */
final class TrackLoadRunnableAlt implements Runnable {
    final Audio484710 audio;
    final AudioItem item;

    TrackLoadRunnableAlt(Audio484710 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void run() {
        final Audio484710 audio = this.audio;
        final AudioItem item = this.item;
        audio.removeDialog(3);

        // Here access$5500 runs before the fields are set, whereas TrackLoadCallbackAlt calls it
        // after.
        Audio484710.access$5300(audio);
        Audio484710.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio484710.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
