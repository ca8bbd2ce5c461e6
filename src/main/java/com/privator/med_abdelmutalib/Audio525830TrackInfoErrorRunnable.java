/*
 * Reports a failed track lookup on Audio525830 by removing dialog 3 and showing a long toast with
 * unable_to_get_track_info.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525830TrackInfoErrorRunnable implements Runnable
{
	final		Audio525830		audio;
	
	
	Audio525830TrackInfoErrorRunnable (Audio525830 audio)
	{
		this.audio	= audio;
	}


	@Override
	public final void run ()
	{
		this.audio.removeDialog(3);	// dialog shown while fetching
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
