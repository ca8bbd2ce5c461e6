package com.privator.med_abdelmutalib;

/**
 * Shows the track-info dialog with only the item's own title and description, clearing the fields
 * from any earlier track.
 */
final class Audio525833ItemInfoRunnable
    implements Runnable
{

    Audio525833ItemInfoRunnable(Audio525833 audio525833, AudioItem audioitem)
    {
        this$0 = audio525833;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio525833 this$0;
    final AudioItem item;
}
