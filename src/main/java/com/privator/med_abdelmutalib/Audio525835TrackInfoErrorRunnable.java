package com.privator.med_abdelmutalib;

import android.widget.Toast;

final class Audio525835TrackInfoErrorRunnable implements Runnable {

	Audio525835TrackInfoErrorRunnable(Audio525835 audio) {
		this.audio = audio;
	}

	/**
	 * Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio,
				R.string.unable_to_get_track_info, 1).show();
	}

	final Audio525835 audio;
}
