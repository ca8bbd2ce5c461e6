/*
 * Receives a ShoutcastMetadataTask's outcome for one stream item of an Audio525838. Metadata is
 * passed to showTrackInfo with the item; an unreadable or missing status page records its URL in
 * lastBadHtml, and other errors do nothing.
 */
package com.privator.med_abdelmutalib;

final class Audio525838StreamInfoListener implements ShoutcastMetadataTask.DownloadListener
{
	final Audio525838 owner;

	final AudioItem item;

	Audio525838StreamInfoListener(final Audio525838 audio, final AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo2 result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode)
	{
		boolean storeHtml = errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
				|| errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE;

		if (storeHtml)
		{
			owner.lastBadHtml = url;
		}
	}
}
