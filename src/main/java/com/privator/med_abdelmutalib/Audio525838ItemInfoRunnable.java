/*
 * Runnable that shows track info for an item without metadata. After removing dialog 3 of its
 * Audio525838, it sets the item's title and description, clears the artist, album, year and
 * Shoutcast text, and shows dialog 2.
 */
package com.privator.med_abdelmutalib;

final class Audio525838ItemInfoRunnable
	implements Runnable
{

	final Audio525838 owner;
	final AudioItem item;

	Audio525838ItemInfoRunnable(Audio525838 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
