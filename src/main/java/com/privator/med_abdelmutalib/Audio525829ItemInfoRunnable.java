/*
 * Shows dialog 2 for an Audio525829 item with no tag lookup. The item supplies the title and
 * description, and the remaining four fields are set to empty strings after clearTrackInfo and
 * prepareTrackInfoDialog.
 */
package com.privator.med_abdelmutalib;

final class Audio525829ItemInfoRunnable
        implements Runnable
{

    Audio525829ItemInfoRunnable(Audio525829 audio525829, AudioItem audioitem)
    {
        activity = audio525829;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
		// Runs before the fields are assigned, unlike Audio525829TagsListener, which calls it
		// after updateTrackInfoViews.
		activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set just before the dialog is requested.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio525829 activity;
    final AudioItem item;
}
