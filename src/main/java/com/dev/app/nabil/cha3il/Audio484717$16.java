package com.dev.app.nabil.cha3il;

final class Audio484717$16 implements StreamMetadataTask.PlaylistListener {
    final Audio484717 outer;
    final AudioItem item;

    Audio484717$16(Audio484717 audio484717, AudioItem audioItem) {
      outer = audio484717;
      item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
      Audio484717.access$3300(outer, item, metadata);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
      // Codes -1 and -3 record the URL as lastRejectedUrl; every other status code is ignored.
      switch (statusCode) {
        case -1: 
        case -3: 
          outer.lastRejectedUrl = url;
        default: 
          return;
      }
    }
  }
