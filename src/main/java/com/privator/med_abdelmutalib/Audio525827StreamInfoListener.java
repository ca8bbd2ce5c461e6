/*
 * Routes a ShoutcastMetadataTask result for one Audio525827 item. Successful info goes to
 * showTrackInfo along with the item, and two error codes keep the url on the activity.
 */
package com.privator.med_abdelmutalib;

final class Audio525827StreamInfoListener implements ShoutcastMetadataTask.DownloadListener
    {
        final Audio525827 activity;
        final AudioItem item;

        Audio525827StreamInfoListener(Audio525827 audio525827, AudioItem audioitem)
        {
            activity = audio525827;
            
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
            // ERROR_UNREADABLE_PAGE or ERROR_NO_STATUS_PAGE overwrite lastBadHtml with the url
            // argument. Every other code is ignored here, with no message to the user.
            if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
                    || errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)
                activity.lastBadHtml = url;
        }
    }
