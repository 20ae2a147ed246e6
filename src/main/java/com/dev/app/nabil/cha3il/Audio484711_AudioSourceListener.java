/*
 * Relays the result of a stream metadata lookup for one AudioItem to Audio484711. Stream info goes
 * to showTrackInfo together with the item captured at construction, and the text of a -3 or -1
 * response is stored in lastBadHtml.
 */
package com.dev.app.nabil.cha3il;

/**
 * Forwards a stream chosen for the captured item to Audio484711. Error codes other than -3 and -1
 * are ignored.
 */
final class Audio484711_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {
    final Audio484711 owner;
    final AudioItem item;

    Audio484711_AudioSourceListener(final Audio484711 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onResponse(final String response, final int responseCode) {
        // only these two error codes keep the returned text
        if (responseCode == -3 || responseCode == -1) {
            // Each matching response overwrites the previous one, so only the latest is kept.
            this.owner.lastBadHtml = response;
        }
    }
}
