/*
 * Copies tags read for one Audio525833 item into the track info fields and opens dialog 2. The
 * title and description come from the item, and artist, album and year come from the tags whenever
 * the read succeeded.
 */
package com.privator.med_abdelmutalib;

final class Audio525833TagsListener
    implements MetadataListener
{

    Audio525833TagsListener(Audio525833 audio525833, AudioItem audioitem)
    {
        activity = audio525833;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // AssetMetadataTask delivers null for an unreadable file. The three tag fields then become
        // empty strings, not null.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // There is no shoutcast value among file tags, so this field is always blank here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // Prepared after the views are updated, the reverse of the item-only runnable's order.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }

    final Audio525833 activity;
    final AudioItem item;
}
