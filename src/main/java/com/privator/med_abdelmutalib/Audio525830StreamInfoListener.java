/*
 * Receives a ShoutcastMetadataTask outcome for one Audio525830 item. Info is forwarded to
 * showTrackInfo with the item, and certain errors store the url.
 */
package com.privator.med_abdelmutalib;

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
	public final void onError (String url, int errorCode)
	{
		// Two codes store the url in lastBadHtml. Other codes, including ERROR_UNREACHABLE, do
		// nothing.
		if ( errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
			|| errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE
		   ) audio.lastBadHtml = url;
	}

}
