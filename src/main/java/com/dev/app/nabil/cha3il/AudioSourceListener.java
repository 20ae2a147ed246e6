/*
 * Receives stream metadata results for one AudioItem on behalf of an Audio484708: stream info is
 * passed with the item to Audio484708.access$3300, and for response codes -3 and -1 the raw
 * response text is stored in audio.lastHtml.
 */
package com.dev.app.nabil.cha3il;

final class AudioSourceListener implements UrlMetadataTask.StreamInfoListener {
    final Audio484708 audio;
    final AudioItem item;

    AudioSourceListener(Audio484708 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

	@Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        final Audio484708 audio = this.audio;
        final AudioItem item = this.item;

        Audio484708.access$3300(audio, item, streamInfo);
    }

	@Override
    public final void onResponse(String response, int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            audio.lastHtml = response;
        }
    }
}
