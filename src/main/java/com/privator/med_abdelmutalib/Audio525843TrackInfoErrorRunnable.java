/*
 * Closes the getting-info dialog and shows a long toast saying the track info could not be
 * obtained; no track info field is touched.
 */
package com.privator.med_abdelmutalib;

import android.widget.Toast;

	final class Audio525843TrackInfoErrorRunnable implements Runnable {
		final Audio525843 audio;

		Audio525843TrackInfoErrorRunnable(Audio525843 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
            audio.removeDialog(3); // getting-info dialog
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
		}
	}
