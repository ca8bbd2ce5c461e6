/*
 * Reports a failed track info lookup on Audio525827: dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown. No track info fields are touched.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525827TrackInfoErrorRunnable
        implements Runnable
    {
        final Audio525827 activity;

        Audio525827TrackInfoErrorRunnable(Audio525827 audio525827)
        {
            activity = audio525827;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
