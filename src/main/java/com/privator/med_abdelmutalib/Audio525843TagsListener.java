/*
 * Fills Audio525843's track info from the item's title and description plus any tags that were
 * read, then shows the track info dialog.
 */
package com.privator.med_abdelmutalib;

	final class Audio525843TagsListener implements MetadataListener {
		final Audio525843 audio;
		final AudioItem item;

		Audio525843TagsListener(Audio525843 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3); // getting-info dialog
            audio.clearTrackInfo();
			audio.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blank.
			if (trackInfo != null) {
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
            audio.updateTrackInfoViews();
            audio.showingTrackInfo = true;
            // The dialog is prepared only after the views are updated, the reverse of the
            // item-info runnable's order.
            audio.prepareTrackInfoDialog();
			audio.showDialog(2); // track info dialog
		}
	}
