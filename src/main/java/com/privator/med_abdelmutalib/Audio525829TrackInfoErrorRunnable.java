package com.privator.med_abdelmutalib;

import android.widget.Toast;

/**
 * Error path: the track fields and showingTrackInfo are left untouched, and only dialog 3 goes
 * away.
 */
final class Audio525829TrackInfoErrorRunnable
        implements Runnable
{

    Audio525829TrackInfoErrorRunnable(Audio525829 audio525829)
    {
        activity = audio525829;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio525829 activity;
}
