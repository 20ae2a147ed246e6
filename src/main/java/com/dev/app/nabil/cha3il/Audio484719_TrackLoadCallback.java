/*
 * Finishes a tag lookup for one AudioItem in Audio484719. It drops the pending task and track,
 * fills the trackInfo fields with the item's title and description and the result's artist, album
 * and year, resets the scroll offset, and replaces dialog 3 with dialog 2.
 */
package com.dev.app.nabil.cha3il;

final class Audio484719_TrackLoadCallback
  implements TrackInfoListener
{
  final Audio484719 outer;
  final AudioItem item;

  Audio484719_TrackLoadCallback(Audio484719 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    // Clearing trackInfoTask and pendingTrack releases the finished lookup and its track.
    this.outer.trackInfoTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result empties artist, album and year, so values from an earlier track never show.
    // The Shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // An offset of 0 opens the new item's text at the top.
    this.outer.trackInfoScrollY = 0;
    // Set before showDialog so the dialog sees the flag.
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(2);
  }
}
