/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info message; the track
 * info fields and showingTrackInfo stay as they were.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525846TrackInfoErrorRunnable                   implements Runnable
{
  private final Audio525846 audio;

  Audio525846TrackInfoErrorRunnable(Audio525846 audio525846)
  {
    audio = audio525846;
  }

  /**
   * @see Runnable#run()
   */
  @Override
  public final void run                           ()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
