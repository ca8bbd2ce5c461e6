/*
 * Receives a ShoutcastMetadataTask outcome for one Audio525835 item. Info goes to showTrackInfo
 * with the item, and some errors keep the url.
 */
package com.privator.med_abdelmutalib;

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
	public final void onError(String url, int errorCode) {
		// Only these two codes store the url. Any other code leaves lastBadHtml unchanged.
		if ((errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE)
				|| (errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)) {
			audio.lastBadHtml = url;
		}
	}

	final Audio525835 audio;
	final AudioItem item;
}
