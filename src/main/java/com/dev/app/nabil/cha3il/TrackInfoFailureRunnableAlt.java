/*
 * Removes dialog 3 from the Audio484710 instance, then shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class TrackInfoFailureRunnableAlt implements Runnable {
    final Audio484710 audio;

    TrackInfoFailureRunnableAlt(Audio484710 audio) {
        this.audio = audio;
    }

	@Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
