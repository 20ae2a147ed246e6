/*
 * Completes a tag lookup for one AudioItem in Audio484717. It clears infoTask and pendingItem and
 * fills the trackInfo fields from the item and the result.
 */
package com.dev.app.nabil.cha3il;

final class Audio484717_TrackLoadCallback implements TrackInfoListener {
    final Audio484717 outer;
    final AudioItem item;

    Audio484717_TrackLoadCallback(Audio484717 audio484717, AudioItem audioItem) {
      outer = audio484717;
      item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // Dismisses dialog 3 and fills the track fields before showing dialog 2.
      outer.removeDialog(3);
      outer.infoTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      // A null result blanks artist, album and year, so an earlier track's values are not shown.
      if (trackInfo != null) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
      } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
      }
      // Shoutcast is blanked whatever the result, and the scroll offset goes back to 0 before
      // dialog 2 opens.
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
