package com.privator.med_abdelmutalib;

final class AudioItemCallback implements ShoutcastMetadataTask.DownloadListener {
	final Audio525840 activity;
	final AudioItem item;

	AudioItemCallback(Audio525840 audio525840, AudioItem audioitem) {
		activity = audio525840;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String error, int httpStatus) {
		// Only the error text for httpStatus -3 and -1 is kept; other errors are ignored.
		if (-3 == httpStatus || -1 == httpStatus)
			activity.lastBadHtml = error;
	}
}
