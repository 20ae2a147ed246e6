/*
 * Handles a track info result for one AudioItem on an Audio484710. It removes dialog 3, clears
 * pendingTask and pendingItem, fills the trackInfo fields from the item and the result, and resets
 * trackInfoScrollY to 0.
 */
package com.dev.app.nabil.cha3il;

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

        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;

        // A null result gives empty strings, not null, for artist, album and year;
        // showingTrackInfo is set only after every field has been filled, and then dialog 2 opens.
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
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
