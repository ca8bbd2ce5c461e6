/*
 * Fills the Audio525827 screen's m-prefixed track info fields from tags read for one item, then
 * opens dialog 2. Artist, album and year come from the tags, while the title and description
 * always come from the AudioItem, whatever the tags contain.
 */
package com.privator.med_abdelmutalib;

final class Audio525827TagsListener
        implements MetadataListener
    {
        final Audio525827 activity;
        final AudioItem item;

        Audio525827TagsListener(Audio525827 audio525827, AudioItem audioitem)
        {
            activity = audio525827;
           
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.mTrackInfoTitle = item.title;
            // A null argument arrives when AssetMetadataTask cannot read the file. Blank strings
            // are used then, so the views never receive null from this path.
            if (trackinfo != null)
            {
                activity.mTrackInfoArtist = trackinfo.artist;
                activity.mTrackInfoAlbum = trackinfo.album;
                activity.mTrackInfoYear = trackinfo.year;
            } else
            {
                activity.mTrackInfoArtist = "";
                activity.mTrackInfoAlbum = "";
                activity.mTrackInfoYear = "";
            }
            // The shoutcast field has no source when tags are read, so it is always emptied.
            activity.mTrackInfoShoutcast = "";
            activity.mTrackInfoDescription = item.description;
            activity.updateTrackInfoViews();
            activity.mShowingTrackInfo = true;
            // Called after updateTrackInfoViews here, whereas the item-only runnable calls it
            // before the fields are set.
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }
    }
