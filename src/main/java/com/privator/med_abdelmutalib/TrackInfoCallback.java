/*
 * Receives metadata for one AudioItem, fills the activity's track-info fields from it and the
 * item, then removes one dialog and shows another.
 */
package com.privator.med_abdelmutalib;

final class TrackInfoCallback implements MetadataListener {
	final Audio525840 activity;
	final AudioItem item;

	TrackInfoCallback(Audio525840 audio525840, AudioItem audioitem) {
		activity = audio525840;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null info still shows the dialog, with artist, album and year blank; title and
		// description come from the item in both cases.
		if (null != info) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
