/*
 * Copies tags read for one Audio525829 item into the screen's track info fields and opens dialog
 * 2. The item supplies the title and description, and the tags supply artist, album and year when
 * the read succeeded.
 */
package com.privator.med_abdelmutalib;

final class Audio525829TagsListener
        implements MetadataListener
{

    Audio525829TagsListener(Audio525829 audio525829, AudioItem audioitem)
    {
        activity = audio525829;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // AssetMetadataTask reports an unreadable file as null. In that case the three tag fields
        // are set to empty strings instead.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tags carry no shoutcast value, so this field is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Prepared after the views are updated here, the reverse of the item-only runnable's
        // order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio525829 activity;
    final AudioItem item;
}
