package com.privator.med_abdelmutalib;

final class Audio525829ItemInfoRunnable
        implements Runnable
{

    Audio525829ItemInfoRunnable(Audio525829 audio525829, AudioItem audioitem)
    {
        this$0 = audio525829;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when no track info is available. Only the item's own title and
        // description are shown, and the other fields are cleared.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio525829 this$0;
    final AudioItem val$item;
}
