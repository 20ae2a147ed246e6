/*
 * Failure path of the track info request in Audio484720. It removes dialog 3 and shows a long
 * toast, without touching trackInfoTask, pendingInfoItem or the track fields.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484720_TrackInfoFailureRunnable implements Runnable {
	final Audio484720 audio;
	
	Audio484720_TrackInfoFailureRunnable( Audio484720 audio_param ) {
		audio = audio_param;
	}

    @Override
    public final void run() {
		audio.removeDialog( 3 );
		// Toast.makeText needs a thread with a Looper, so run this on the UI thread.
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();								
    }
};
