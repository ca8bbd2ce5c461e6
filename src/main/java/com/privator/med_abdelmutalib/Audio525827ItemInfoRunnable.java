/*
 * Shows dialog 2 for an Audio525827 item using only the item's own title and description. Artist,
 * album, year and shoutcast are set empty, and prepareTrackInfoDialog runs before any field is
 * filled.
 */
package com.privator.med_abdelmutalib;

final class Audio525827ItemInfoRunnable   implements Runnable
    {
        final Audio525827 activity;
        final AudioItem item;

        Audio525827ItemInfoRunnable(Audio525827 audio525827, AudioItem audioitem)
        {
            activity = audio525827;
            
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.prepareTrackInfoDialog();
            activity.mTrackInfoTitle = item.title;
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
            activity.mTrackInfoShoutcast = "";
            activity.mTrackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            // The flag is raised before showDialog(2), so it is already true when the dialog is
            // created.
            activity.mShowingTrackInfo = true;
            activity.showDialog(2);
        }
    }
