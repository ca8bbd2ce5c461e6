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
	public final void onError(String url, int errorCode) {
		// Only the url for error codes -3 and -1 is kept; other errors are ignored.
		if (ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE == errorCode
				|| ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE == errorCode)
			activity.lastBadHtml = url;
	}
}
