package com.privator.med_abdelmutalib;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be read.
 */
final class Audio525836TrackInfoErrorRunnable implements Runnable 
{
    final Audio525836 audio;

    Audio525836TrackInfoErrorRunnable(Audio525836 audio)
	{
		this.audio = audio;
    }

    @Override
    public final void run() 
	{
		// If we are here, the track info could not be read.
		audio.removeDialog(3);
		// A long toast stands in for dialog 2, and the track info fields keep their previous
		// values.
		Toast.makeText(
			audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }   
}
