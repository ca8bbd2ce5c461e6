package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525832TrackInfoErrorRunnable implements Runnable {
  final Audio525832 this$0;

  Audio525832TrackInfoErrorRunnable(Audio525832 audio525832_this) {
    this$0 = audio525832_this;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
