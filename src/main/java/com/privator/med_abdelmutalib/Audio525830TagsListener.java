/*
 * Copies tags read for one Audio525830 item into the screen's track fields and opens dialog 2. The
 * title and description come from the item, and artist, album and year come from the tags if any
 * were read.
 */
package com.privator.med_abdelmutalib;

final class Audio525830TagsListener implements MetadataListener
{
	final		Audio525830		audio;
	final		AudioItem		item;

	
	Audio525830TagsListener (Audio525830 audio, AudioItem item)
	{
		this.audio	= audio;
		this.item	= item;
	}


	@Override
	public final void onTrackInfo (TrackInfo track_info)
	{
		this.audio.removeDialog(3);	// dialog shown while fetching
		this.audio.clearTrackInfo();
		this.audio.trackTitle	= this.item.title;
		// A null argument means AssetMetadataTask could not read the file. The tag fields are then
		// blanked rather than left null.
		if (null != track_info)
		{
			this.audio.trackArtist		= track_info.artist;
			this.audio.trackAlbum		= track_info.album;
			this.audio.trackYear		= track_info.year;
		}
		else
		{
			this.audio.trackArtist		= "";
			this.audio.trackAlbum		= "";
			this.audio.trackYear		= "";
		}
		this.audio.trackShoutcast	= "";
		this.audio.trackDescription	= this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo	= true;
		// Called after updateTrackInfoViews, the opposite order to the item-only runnable.
		this.audio.prepareTrackInfoDialog ();
		this.audio.showDialog(2);	// track info dialog
	}
}
