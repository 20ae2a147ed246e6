/*
 * Failure path of the track info request in Audio484717: dialog 3 is removed and a long toast
 * reports that no track info could be fetched.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484717_TrackInfoFailureRunnable implements Runnable {
    final Audio484717 outer;

    Audio484717_TrackInfoFailureRunnable(Audio484717 audio484717) {
      outer = audio484717;
    }

    @Override
    public final void run() {
      outer.removeDialog(3);
      // Dismisses nothing else.
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
