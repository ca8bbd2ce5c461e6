/*
 * Shows tag metadata read for one item through its Audio525836. After dialog 3 is removed, the
 * title and description come from the item and the artist, album and year come from the tags, then
 * dialog 2 opens.
 */
package com.privator.med_abdelmutalib;

final class Audio525836TagsListener implements MetadataListener {
    final Audio525836 audio;
    final AudioItem item;

    Audio525836TagsListener(Audio525836 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
	audio.removeDialog(3);
	audio.clearTrackInfo();

	audio.trackInfoTitle = item.title;

	// Null tags still open dialog 2, with those three fields empty.
	if (tags != null) {
	    audio.trackInfoArtist = tags.artist;
	    audio.trackInfoAlbum  = tags.album;
	    audio.trackInfoYear   = tags.year;
	} else {
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum  = "";
	    audio.trackInfoYear   = "";
	}

	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;
	audio.updateTrackInfoViews();
	audio.showingTrackInfo = true;
	audio.prepareTrackInfoDialog();

	audio.showDialog(2);
    }   
}
