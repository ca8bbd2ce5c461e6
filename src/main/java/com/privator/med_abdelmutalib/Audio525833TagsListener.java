package com.privator.med_abdelmutalib;

/**
 * Fills the track-info fields for one item and then shows dialog 2 in place of dialog 3.
 */
final class Audio525833TagsListener
    implements MetadataListener
{

    Audio525833TagsListener(Audio525833 audio525833, AudioItem audioitem)
    {
        this$0 = audio525833;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so values from
        // an earlier track do not remain.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    final Audio525833 this$0;
    final AudioItem item;
}
