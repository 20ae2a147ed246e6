/*
 * Removes dialog 3 of Audio484722 and shows a long toast when track info cannot be fetched,
 * leaving the track fields unchanged.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484722_TrackInfoFailureRunnable implements Runnable {

	Audio484722_TrackInfoFailureRunnable(final Audio484722 audio484722) {
		owner = audio484722;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio484722 owner;
}
