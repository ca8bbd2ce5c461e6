/*
 * Receives a ShoutcastMetadataTask outcome for one Audio525833 item. A result goes to
 * showTrackInfo together with that item, and the switch in onError decides whether to keep the
 * url.
 */
package com.privator.med_abdelmutalib;

final class Audio525833StreamInfoListener
    implements ShoutcastMetadataTask.DownloadListener
{

    Audio525833StreamInfoListener(Audio525833 audio525833, AudioItem audioitem)
    {
        activity = audio525833;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        switch(errorCode)
        {
        // ERROR_UNREACHABLE, 0 and any other unlisted code all return without touching
        // lastBadHtml.
        case ShoutcastMetadataTask.ERROR_UNREACHABLE: 
        case 0:
        default:
            return;

        case ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE: 
        case ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE: 
            // The url argument overwrites any earlier value, and no message is shown.
            activity.lastBadHtml = url;
            break;
        }
    }

    final Audio525833 activity;
    final AudioItem item;
}
