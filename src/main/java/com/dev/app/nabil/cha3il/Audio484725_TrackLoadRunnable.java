/*
 * Does the same steps as the track-info callback on the outer screen, but without fetched info, so
 * dialog 2 always shows blank artist, album and year.
 */
package com.dev.app.nabil.cha3il;

/**
 * Shows dialog 2 with only the item's title and description; the artist, album, year and Shoutcast
 * fields are blanked.
 */
final class Audio484725_TrackLoadRunnable implements Runnable
{
  final Audio484725 outer;
  final AudioItem item;

  Audio484725_TrackLoadRunnable(Audio484725 audio484725, AudioItem item)
  {
    this.outer = audio484725;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    // The info text starts scrolled back to the top for each new track.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
