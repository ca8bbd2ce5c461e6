/*
 * Fills Audio525843's track info from the AudioItem alone, leaving artist, album, year and
 * shoutcast empty, then shows the track info dialog.
 */
package com.privator.med_abdelmutalib;

	final class Audio525843ItemInfoRunnable implements Runnable {
		final Audio525843 audio;
		final AudioItem item;

		Audio525843ItemInfoRunnable(Audio525843 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
            audio.removeDialog(3); // getting-info dialog
            audio.clearTrackInfo();
            // Here the dialog is prepared before the fields are set; the tags listener prepares it
            // after updateTrackInfoViews.
            audio.prepareTrackInfoDialog();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
			audio.showDialog(2); // track info dialog
		}
	}
