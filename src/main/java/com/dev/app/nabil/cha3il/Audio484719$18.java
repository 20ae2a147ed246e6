package com.dev.app.nabil.cha3il;

final class Audio484719$18
  implements Runnable
{
  final Audio484719 outer;
  final AudioItem item;

  Audio484719$18(Audio484719 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Shows the same dialog with only title and description. It runs access$5500 before the fields
   * are filled, unlike the listener path.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio484719.access$5300(this.outer);
    Audio484719.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio484719.access$5100(this.outer);
    this.outer.trackInfoShowing = true;
    this.outer.showDialog(2);
  }
}
