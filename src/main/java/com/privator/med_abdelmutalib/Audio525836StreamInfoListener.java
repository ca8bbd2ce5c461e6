/*
 * Receives a ShoutcastMetadataTask's outcome for one stream item. Metadata goes to
 * Audio525836.showTrackInfo with that item. Of the errors, only an unreadable page or a missing
 * status page leaves a trace: the URL is stored in lastBadHtml.
 */
package com.privator.med_abdelmutalib;

final class Audio525836StreamInfoListener implements
    ShoutcastMetadataTask.DownloadListener 
{
    final Audio525836 audio;
    final AudioItem item;

    Audio525836StreamInfoListener(Audio525836 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 contentInfo) 
    {
		audio.showTrackInfo(item, contentInfo);
    }

	@Override
	public final void onError(String url, int errorCode) 
	{
        // Remember the returned text for these result codes
        if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
                || errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) 
        {
			audio.lastBadHtml = url;   
		}
	}	
}
