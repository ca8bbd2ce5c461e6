/*
 * Reports a failed track info lookup on Audio525832: it removes dialog 3 and shows a long toast
 * with unable_to_get_track_info.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525832TrackInfoErrorRunnable implements Runnable {
  final Audio525832 activity;

  Audio525832TrackInfoErrorRunnable(Audio525832 audio) {
    activity = audio;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
