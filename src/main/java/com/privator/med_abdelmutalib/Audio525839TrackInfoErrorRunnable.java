/*
 * Runnable that ends a failed track-info lookup on Audio525839: it removes dialog 3 and shows a
 * long toast with the unable_to_get_track_info string.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525839TrackInfoErrorRunnable implements Runnable {
    final Audio525839 audioActivity;

    Audio525839TrackInfoErrorRunnable(Audio525839 activity) {
        this.audioActivity = activity;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
