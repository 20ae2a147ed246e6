/*
 * Links a stream metadata lookup to Audio484719. Besides passing stream info to showTrackInfo, it
 * saves the first argument of a -1 or -3 response in lastBadHtml, overwriting any earlier value.
 */
package com.dev.app.nabil.cha3il;

/**
 * Hands stream info on to the outer Audio484719 along with the item this callback was made for.
 */
final class Audio484719_AudioSourceListener
  implements UrlMetadataTask.StreamInfoListener
{
  final Audio484719 outer;
  final AudioItem item;

  Audio484719_AudioSourceListener(Audio484719 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.outer.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onResponse(String uri, int status)
  {
    // Only the uri of a failure -1 or -3 is kept. Other statuses leave lastBadHtml unchanged.
    if ((status == -1) || (status == -3))
      this.outer.lastBadHtml = uri;
  }
}
