/*
 * Receives stream metadata results for one AudioItem and passes the stream info with that item to
 * Audio484710.showTrackInfo; for response codes -3 and -1 the raw response text is kept in
 * audio.lastHtml.
 */
package com.dev.app.nabil.cha3il;

final class AudioSourceListenerAlt implements UrlMetadataTask.StreamInfoListener {
    final Audio484710 audio;
    final AudioItem item;

    AudioSourceListenerAlt(Audio484710 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        final Audio484710 audio = this.audio;
        final AudioItem item = this.item;

        audio.showTrackInfo(item, streamInfo);
    }

	@Override
    public final void onResponse(String response, int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            audio.lastHtml = response;
        }
    }
}
