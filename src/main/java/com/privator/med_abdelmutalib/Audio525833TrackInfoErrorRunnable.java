/*
 * Reports a failed track info lookup on Audio525833: dialog 3 is removed, then a long toast with
 * unable_to_get_track_info appears.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525833TrackInfoErrorRunnable
    implements Runnable
{

    Audio525833TrackInfoErrorRunnable(Audio525833 audio525833)
    {
        activity = audio525833;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio525833 activity;
}
