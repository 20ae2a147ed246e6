/*
 * Removes the activity's managed dialog with id 3, then shows a long toast saying that track info
 * could not be obtained.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

@SuppressWarnings("NestedAnonymousClass")
final class TrackInfoErrorRunnable implements Runnable {

    final Audio484724 activity;

    TrackInfoErrorRunnable(final Audio484724 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
