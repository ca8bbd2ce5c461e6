package com.privator.med_abdelmutalib;

/**
 * Fills the track fields from fetched metadata, or with blanks when none came back, then replaces
 * the fetching dialog with the track info dialog.
 */
final class TrackMetadataListener implements MetadataListener
{
	final		Audio525830		audio;
	final		AudioItem		item;

	
	TrackMetadataListener (Audio525830 audio, AudioItem item)
	{
		this.audio	= audio;
		this.item	= item;
	}


	@Override
	public final void onMetadata (TrackInfo track_info)
	{
		this.audio.removeDialog(3);	// dialog shown while fetching
		this.audio.clearTrackState();
		this.audio.trackTitle	= this.item.title;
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
		// Shoutcast text never comes from file metadata, so it is cleared.
		this.audio.trackShoutcast	= "";
		this.audio.trackDescription	= this.item.description;
		this.audio.applyTrackInfoToViews();
		this.audio.showingTrackInfo	= true;
		this.audio.resetRefreshState ();
		this.audio.showDialog(2);	// track info dialog
	}
}
