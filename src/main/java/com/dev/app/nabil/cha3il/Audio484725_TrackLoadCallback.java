/*
 * Receives the fetched info for one item, closes dialog 3 and clears the outer screen's pending
 * fetch fields (infoTask, pendingItem), then fills the track fields and opens dialog 2. The item's
 * own title and description are used whether or not info arrived.
 */
package com.dev.app.nabil.cha3il;

/**
 * Removes dialog 3, fills the track fields from the fetched info, then shows dialog 2.
 */
final class Audio484725_TrackLoadCallback implements TrackInfoListener
{
  final Audio484725 outer;
  final AudioItem item;

  /**
   * item is the track the fetch was for; the callback reads its title and description when the
   * info arrives.
   */
  Audio484725_TrackLoadCallback(Audio484725 audio484725, AudioItem item)
  {
    this.outer = audio484725;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.pendingItem = null;
    outer.trackTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else
    {
      // With no info, artist, album and year are blanked so values from an earlier track are not
      // shown.
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // The Shoutcast field is cleared whether or not info arrived.
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
