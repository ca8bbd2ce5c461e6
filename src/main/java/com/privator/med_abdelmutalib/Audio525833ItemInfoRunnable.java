/*
 * Shows dialog 2 for an Audio525833 item using only its title and description. clearTrackInfo and
 * prepareTrackInfoDialog run first, then artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.privator.med_abdelmutalib;

final class Audio525833ItemInfoRunnable
    implements Runnable
{

    Audio525833ItemInfoRunnable(Audio525833 audio525833, AudioItem audioitem)
    {
        activity = audio525833;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // In this path the dialog is prepared before any field is set. Audio525833TagsListener
        // prepares it after updateTrackInfoViews.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set before showDialog(2), so it is true when the dialog opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio525833 activity;
    final AudioItem item;
}
