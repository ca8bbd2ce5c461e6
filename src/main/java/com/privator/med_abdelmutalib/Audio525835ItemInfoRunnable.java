package com.privator.med_abdelmutalib;

/**
 * Both fields are final and set once, so run() always works on the activity and item given here.
 */
final class Audio525835ItemInfoRunnable implements Runnable {

	Audio525835ItemInfoRunnable(Audio525835 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Same as the metadata path with no track info, but prepareTrackInfoDialog runs before the fields are
	 * set.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio525835 audio;
	final AudioItem item;
}
