package com.privator.med_abdelmutalib;

import android.widget.Toast;

/**
 * Must run on the UI thread: it removes a dialog and shows a toast.
 */
final class NoPendingItemTask implements Runnable {
	final Audio525840 activity;

	NoPendingItemTask(Audio525840 audio525840) {
		activity = audio525840;
	}

    @Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is closed first so it does not stay up behind the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
