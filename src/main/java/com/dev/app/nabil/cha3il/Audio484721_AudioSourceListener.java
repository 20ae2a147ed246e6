/*
 * Links a stream metadata lookup for one item to Audio484721. Stream info goes to
 * showStreamTrackInfo, and the message of a -3 or -1 response is stored in lastHtml, replacing any
 * earlier one.
 */
package com.dev.app.nabil.cha3il;

/** Passes a live stream's status for the item on to Audio484721. */
final class Audio484721_AudioSourceListener implements UrlMetadataTask.StreamInfoListener {

    Audio484721_AudioSourceListener(final Audio484721 parent, final AudioItem item) {
        this.outer = parent;
        this.item = item;
    }

    /**
     * Both references are fixed at construction, so every callback refers to the item chosen when
     * this listener was made.
     */
    private final Audio484721 outer;
    private final AudioItem item;

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        // Passes the chosen item and the resulting stream info on to the outer object.
        this.outer.showStreamTrackInfo(this.item, info);
    }

    @Override
    public final void onResponse(String msg, int status) {
        // Only statuses -3 and -1 keep the message in lastHtml. Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                outer.lastHtml = msg;
                break;
        }
    }
}
