/*
 * Failure path of the track info request in Audio484714. It never touches pendingLoader,
 * pendingItem or the trackInfo fields.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info is available.
 */
final class Audio484714_TrackInfoFailureRunnable implements Runnable {

	Audio484714_TrackInfoFailureRunnable(Audio484714 audio484714) {
		owner = audio484714;
	}
	
	@Override
	public void run() {			
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio484714 owner;
}
