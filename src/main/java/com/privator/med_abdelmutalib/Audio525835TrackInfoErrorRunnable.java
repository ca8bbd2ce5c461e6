/*
 * Runnable that reports a failed track info lookup on its Audio525835, which also serves as the
 * Context for the toast.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525835TrackInfoErrorRunnable implements Runnable {

	Audio525835TrackInfoErrorRunnable(Audio525835 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio525835 audio;
}
