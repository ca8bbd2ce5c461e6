/*
 * Fills the info fields of its Audio525838 from the item and from the tags read for it, removing
 * dialog 3 first and showing dialog 2 last.
 */
package com.privator.med_abdelmutalib;

final class Audio525838TagsListener implements MetadataListener
{
	final Audio525838 owner;

	final AudioItem item;

	Audio525838TagsListener(final Audio525838 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo metaInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.infoTitle = item.title;

		// Without tags the dialog still opens, showing only the item's title and description.
		if (metaInfo != null)
		{
			owner.infoArtist = metaInfo.artist;
			owner.infoAlbum = metaInfo.album;
			owner.infoYear = metaInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
