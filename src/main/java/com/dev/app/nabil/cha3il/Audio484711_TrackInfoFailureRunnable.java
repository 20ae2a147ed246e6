/*
 * Runs on the failure path of a track info request: it removes dialog 3 of Audio484711, shows a
 * long toast, and leaves the track info fields untouched.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure.
 */
final class Audio484711_TrackInfoFailureRunnable implements Runnable {
    final Audio484711 owner;

    Audio484711_TrackInfoFailureRunnable(final Audio484711 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
