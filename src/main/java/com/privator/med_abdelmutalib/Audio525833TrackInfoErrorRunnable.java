package com.privator.med_abdelmutalib;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track information cannot be fetched.
 */
final class Audio525833TrackInfoErrorRunnable
    implements Runnable
{

    Audio525833TrackInfoErrorRunnable(Audio525833 audio525833)
    {
        this$0 = audio525833;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio525833 this$0;
}
