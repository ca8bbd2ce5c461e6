/*
 * Passes a stream's fetched track info for one AudioItem on to Audio525843.showTrackInfo, and
 * records the URL of a page that failed in one of two ways.
 */
package com.privator.med_abdelmutalib;

	final class Audio525843StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {
		final Audio525843 audio;
		final AudioItem item;

		Audio525843StreamInfoListener(Audio525843 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo2) {
			audio.showTrackInfo(item, trackInfo2);
		}

		@Override
		public final void onError(String url, int errorCode) {
	    	// Any other error code leaves lastBadHtml unchanged.
	    	if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE ||
				errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)
	    		audio.lastBadHtml = url;
		}
	}
