/*
 * Removes dialog 3, clears audio's pendingTask and pendingItem, and fills the trackInfo fields
 * from the item alone, with artist, album, year and trackInfoShoutcast empty and trackInfoScrollY
 * at 0. It then sets showingTrackInfo and opens dialog 2.
 */
package com.dev.app.nabil.cha3il;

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

        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
