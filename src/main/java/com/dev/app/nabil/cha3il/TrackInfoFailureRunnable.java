/*
 * Removes dialog 3 from the Audio484708 instance, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio484708 audio;

    TrackInfoFailureRunnable(Audio484708 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
