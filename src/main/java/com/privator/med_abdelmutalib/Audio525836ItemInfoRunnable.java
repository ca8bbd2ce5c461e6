package com.privator.med_abdelmutalib;

/**
 * Shows the track dialog using only the item's own title and description.
 */
final class Audio525836ItemInfoRunnable implements Runnable 
{
    final Audio525836 audio;
    final AudioItem item;

    /**
     * Used when no metadata exists for the item, so the dialog is filled from the item alone.
     */
    Audio525836ItemInfoRunnable(Audio525836 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
    }

    @Override
    public final void run() 
	{
		// If we are here, there is no metadata for this item.
		audio.removeDialog(3);
		audio.clearTrackInfo();

		// If we didn't get any song or album metadata
		// to fill the dialog, just fill it with the
		// item's title and descriptions.
		audio.prepareTrackInfoDialog();

		// The other fields get empty strings rather than null, so values from an earlier track are
		// not shown.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
    }   
}
