/*
 * Bridges a UrlMetadataTask for one item to the activity: a failed lookup's text is stored first,
 * and then the status, or null, is shown.
 */
package com.dev.app.nabil.cha3il;

@SuppressWarnings("NestedAnonymousClass")
final class TrackStreamCallback implements UrlMetadataTask.StreamInfoListener {

    final Audio484724 activity;
    final AudioItem item;

    TrackStreamCallback(final Audio484724 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo stream_info) {
        // UrlMetadataTask calls onResponse first, so after a failure lastBadHtml is already set
        // when this runs with null.
        activity.showTrackInfo(item, stream_info);
    }

    /**
     * Responses with other codes leave lastBadHtml unchanged, so it keeps the most recent -1 or -3
     * response.
     */
    @Override
    public final void onResponse(final String html, final int response_code) {
        // Only failed requests keep their response
        if (response_code == -3 || response_code == -1) {
            // When it comes from UrlMetadataTask, this text is the stream's uri rather than a page
            // body.
            activity.lastBadHtml = html;
        }
    }
}
