package com.dev.app.nabil.cha3il;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. The 1 passed to makeText is Toast.LENGTH_LONG.
 */
final class Audio484711_TrackInfoFailureRunnable implements Runnable {
    final Audio484711 this$0;

    Audio484711_TrackInfoFailureRunnable(final Audio484711 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
