/*
 * Relays the outcome of a stream metadata lookup for one AudioItem to Audio484725. Stream info is
 * shown through showTrackInfo, and the HTML of a -3 or -1 response is saved in lastBadHtml.
 */
package com.dev.app.nabil.cha3il;

/**
 * Passes stream metadata for this item to the activity.
 */
final class Audio484725_AudioSourceListener implements UrlMetadataTask.StreamInfoListener
{
  final Audio484725 outer;
  final AudioItem item;

  Audio484725_AudioSourceListener(Audio484725 audio484725, AudioItem item)
  {
    this.outer = audio484725;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.outer.showTrackInfo(this.item, streamInfo);
  }

  @Override
  public final void onResponse(String html, int code)
  {
    // The HTML is kept only for codes -3 and -1; every other code is ignored.
    switch (code)
    {
      case -3:
      case -1:
        // A later matching response replaces the earlier text.
        this.outer.lastBadHtml = html;
        break;
    }
  }
}
