/*
 * Handles a failed track info lookup on Audio525826: it removes dialog 3, then shows a long toast
 * with unable_to_get_track_info.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525826TrackInfoErrorRunnable implements Runnable {
    final Audio525826 activity;

    Audio525826TrackInfoErrorRunnable(Audio525826 audio525826) {
        this.activity = audio525826;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
