/*
 * Relays stream info for one AudioItem to Audio484717.showTrackInfo, and keeps the first argument
 * of a -1 or -3 response in lastRejectedUrl.
 */
package com.dev.app.nabil.cha3il;

final class Audio484717_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {
    final Audio484717 outer;
    final AudioItem item;

    Audio484717_AudioSourceListener(Audio484717 audio484717, AudioItem audioItem) {
      outer = audio484717;
      item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo metadata) {
      outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String url, int statusCode) {
      // Codes -1 and -3 record the URL as lastRejectedUrl; every other status code is ignored.
      switch (statusCode) {
        case -1: 
        case -3: 
          // The matching cases fall through to default, which only returns, so storing the URL is
          // their whole effect.
          outer.lastRejectedUrl = url;
        default: 
          return;
      }
    }
  }
