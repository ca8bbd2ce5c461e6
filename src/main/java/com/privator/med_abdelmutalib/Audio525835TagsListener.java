/*
 * Turns tag metadata read for one audio item into track info on its Audio525835: dialog 3 is
 * removed, the track info fields are refilled, and dialog 2 is shown.
 */
package com.privator.med_abdelmutalib;

final class Audio525835TagsListener implements MetadataListener {

	Audio525835TagsListener(Audio525835 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year left empty.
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
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio525835 audio;
	final AudioItem item;
}
