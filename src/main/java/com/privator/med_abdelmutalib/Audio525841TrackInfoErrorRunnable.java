/*
 * Runnable that ends a failed track-info lookup on an Audio525841 screen: once dialog 3 is gone, a
 * long toast with the unable_to_get_track_info string tells the user.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525841TrackInfoErrorRunnable implements Runnable {
    final Audio525841 activity;
    
    Audio525841TrackInfoErrorRunnable (final Audio525841 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Remove the "checking for track info" dialog (id 3)
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
