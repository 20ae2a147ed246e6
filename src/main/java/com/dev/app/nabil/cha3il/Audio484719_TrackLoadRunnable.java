/*
 * Opens the info dialog of Audio484719 for an item without a tag lookup, using the same steps as
 * the lookup callback given a null result.
 */
package com.dev.app.nabil.cha3il;

final class Audio484719_TrackLoadRunnable
  implements Runnable
{
  final Audio484719 outer;
  final AudioItem item;

  Audio484719_TrackLoadRunnable(Audio484719 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows the same dialog with only title and description.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is removed first, then the pending references are dropped, the fields are filled,
    // and trackInfoShowing is set before showDialog(2).
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.pendingTrack = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(2);
  }
}
