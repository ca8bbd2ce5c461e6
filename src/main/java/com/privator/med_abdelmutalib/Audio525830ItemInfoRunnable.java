/*
 * Fills the Audio525830 screen's track fields from the list item alone and opens dialog 2. The
 * title and description come from the item, and artist, album, year and shoutcast are blanked.
 */
package com.privator.med_abdelmutalib;

final class Audio525830ItemInfoRunnable implements Runnable
{
	final		Audio525830		audio;
	final		AudioItem		item;
	
	
	Audio525830ItemInfoRunnable (Audio525830 audio, AudioItem item)
	{
		this.audio	= audio;
		this.item	= item;
	}


	@Override
	public final void run ()
	{
		this.audio.removeDialog(3);	// dialog shown while fetching
		this.audio.clearTrackInfo();
		// Runs before any field is assigned, unlike the tags listener.
		this.audio.prepareTrackInfoDialog ();
		this.audio.trackTitle	= this.item.title;
		this.audio.trackArtist	= "";
		this.audio.trackAlbum	= "";
		this.audio.trackYear	= "";
		this.audio.trackShoutcast	= "";
		this.audio.trackDescription	= this.item.description;
		this.audio.updateTrackInfoViews();
		// Raised before showDialog, so it is already true when the dialog is built.
		this.audio.showingTrackInfo	= true;
		this.audio.showDialog(2);	// track info dialog
	}
}
