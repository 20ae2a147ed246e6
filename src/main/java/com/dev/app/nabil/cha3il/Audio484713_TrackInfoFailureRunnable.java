/*
 * Handles a failed track info request for Audio484713 by removing dialog 3 and showing a long
 * toast.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484713_TrackInfoFailureRunnable implements Runnable {
	final Audio484713 owner;
	Audio484713_TrackInfoFailureRunnable(Audio484713 owner_) {
		this.owner = owner_;
	}
	@Override
	public void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched, without showing
		// dialog 2.
		owner.removeDialog(3);
		// The track info fields keep their values, since nothing on this path writes them.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
