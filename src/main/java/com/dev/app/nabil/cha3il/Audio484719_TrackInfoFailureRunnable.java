/*
 * Removes dialog 3 of Audio484719 and shows a long failure toast, leaving trackInfoTask,
 * pendingTrack and the trackInfo fields as they were.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

final class Audio484719_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio484719 outer;

  Audio484719_TrackInfoFailureRunnable(Audio484719 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
