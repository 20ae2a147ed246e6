/*
 * Failure path of the track info request in Audio484725. It changes no track fields and does not
 * open dialog 2.
 */
package com.dev.app.nabil.cha3il;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast saying track info could not be fetched.
 */
final class Audio484725_TrackInfoFailureRunnable implements Runnable
{
  final Audio484725 outer;

  Audio484725_TrackInfoFailureRunnable(Audio484725 audio484725)
  {
    this.outer = audio484725;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
