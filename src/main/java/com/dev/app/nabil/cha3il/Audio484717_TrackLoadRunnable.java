/*
 * Opens the info dialog of Audio484717 for an item without a tag lookup, ending in the same state
 * as the callback given a null result.
 */
package com.dev.app.nabil.cha3il;

final class Audio484717_TrackLoadRunnable implements Runnable {
    final Audio484717 outer;
    final AudioItem item;

    Audio484717_TrackLoadRunnable(Audio484717 audio484717, AudioItem audioItem) {
      outer = audio484717;
      item = audioItem;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      outer.infoTask = null;
      outer.pendingItem = null;
      outer.trackInfoTitle = item.title;
      // The single empty local fills all four lookup fields.
      String shoutcast = "";
      outer.trackInfoArtist = shoutcast;
      outer.trackInfoAlbum = shoutcast;
      outer.trackInfoYear = shoutcast;
      outer.trackInfoShoutcast = shoutcast;
      outer.trackInfoDescription = item.description;
      outer.trackInfoScrollY = 0;
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
