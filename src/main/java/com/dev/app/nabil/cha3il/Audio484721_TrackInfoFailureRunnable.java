/*
 * Failure path of the track info request in Audio484721. Unlike the callback, it leaves
 * metadataTask, trackInfoItem and the trackInfo fields unchanged and does not open dialog 2.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484721_TrackInfoFailureRunnable implements Runnable {

    Audio484721_TrackInfoFailureRunnable(final Audio484721 parent) { outer = parent; }

    private final Audio484721 outer;

    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
