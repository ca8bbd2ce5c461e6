/*
 * Receives a ShoutcastMetadataTask download outcome for one Audio525829 item. On success the info
 * and the item go to showTrackInfo. On failure the switch chooses whether to keep the url.
 */
package com.privator.med_abdelmutalib;

final class Audio525829StreamInfoListener
        implements ShoutcastMetadataTask.DownloadListener
{

    Audio525829StreamInfoListener(Audio525829 audio525829, AudioItem audioitem)
    {
        activity = audio525829;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info)
    {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Codes -3 and -1 keep the returned text in lastBadHtml. Code -2 and all other codes are
        // ignored.
        switch(errorCode)
        {
        // ERROR_UNREACHABLE shares the default branch, so it returns without touching lastBadHtml.
        case ShoutcastMetadataTask.ERROR_UNREACHABLE: 
        default:
            return;

        case ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE: 
        case ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE: 
            // The url argument is stored as is and replaces any earlier value. No message is
            // shown.
            activity.lastBadHtml = url;
            return;
        }
    }

    final Audio525829 activity;
    final AudioItem item;
}
