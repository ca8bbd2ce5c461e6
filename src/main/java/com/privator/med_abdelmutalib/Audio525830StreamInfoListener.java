package com.privator.med_abdelmutalib;

/**
 * Keeps the activity and item so the asynchronous lookup result can be shown against the item that
 * requested it.
 */
final class Audio525830StreamInfoListener implements ShoutcastMetadataTask.DownloadListener
{
	final		Audio525830		audio;
	final		AudioItem		item;
	
	
	Audio525830StreamInfoListener (Audio525830 audio, AudioItem item)
	{
		this.audio	= audio;
		this.item	= item;
	}


	@Override
	public final void onTrackInfo (TrackInfo2 track_info)
	{
		audio.showTrackInfo(this.item, track_info);
	}


	@Override
	public final void onError (String response_txt, int error)
	{
		// Only error codes -3 and -1 keep the response text; other errors are ignored here.
		if ( error == -3
			|| error == -1
		   ) audio.lastBadHtml = response_txt;
	}

}
