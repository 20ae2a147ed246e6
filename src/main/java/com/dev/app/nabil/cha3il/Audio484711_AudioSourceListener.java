package com.dev.app.nabil.cha3il;

/**
 * Forwards a stream chosen for the captured item to Audio484711. Error codes other than -3 and -1
 * are ignored.
 */
final class Audio484711_AudioSourceListener implements UrlMetadataTask.FileChooserCallback {
    final Audio484711 this$0;
    final AudioItem val$a;

    Audio484711_AudioSourceListener(final Audio484711 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.this$0.showTrackInfo(this.val$a, streamInfo);
    }

    @Override
    public final void onResponse(final String s, final int n) {
        // only these two error codes keep the returned text
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
