/*
 * Replaces dialog 3 with dialog 2 showing an AudioItem. It clears and prepares the track-info
 * state, copies the item's title and description, blanks the other fields, refreshes the views,
 * marks the info as showing, then shows the dialog.
 */
package com.privator.med_abdelmutalib;

final class ShowTrackDialogTask implements Runnable {
	final Audio525840 activity;
	final AudioItem item;

	ShowTrackDialogTask(Audio525840 audio525840, AudioItem audioitem) {
		activity = audio525840;
		item = audioitem;
	}

    @Override
    public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
