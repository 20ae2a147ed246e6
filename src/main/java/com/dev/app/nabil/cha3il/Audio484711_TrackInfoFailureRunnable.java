package com.dev.app.nabil.cha3il;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure. The 1 passed to makeText is Toast.LENGTH_LONG.
 */
final class Audio484711_TrackInfoFailureRunnable implements Runnable {
    final Audio484711 owner;

    Audio484711_TrackInfoFailureRunnable(final Audio484711 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
