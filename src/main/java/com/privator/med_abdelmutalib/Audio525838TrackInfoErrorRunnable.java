/*
 * Runnable that removes dialog 3 of its Audio525838 and shows a long toast saying the track info
 * could not be got.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525838TrackInfoErrorRunnable
	implements Runnable
{

	final Audio525838 owner;

	Audio525838TrackInfoErrorRunnable(Audio525838 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
