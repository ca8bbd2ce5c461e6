package com.privator.med_abdelmutalib;

/**
 * Passes track info on, and keeps the response only for error codes -1 and -3; other errors are
 * ignored.
 */
final class Audio525835StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {

	Audio525835StreamInfoListener(Audio525835 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String response, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			// The response is kept on the activity for later display.
			audio.lastBadHtml = response;
		}
	}

	final Audio525835 audio;
	final AudioItem item;
}
