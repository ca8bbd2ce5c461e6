/*
 * Turns the tags read for one Audio525826 item into the screen's track info fields and opens
 * dialog 2. The title and description come from the item, and artist, album and year come from the
 * tags when there are any.
 */
package com.privator.med_abdelmutalib;

final class Audio525826TagsListener implements MetadataListener {
    final Audio525826 activity;
    final AudioItem item;

    Audio525826TagsListener(Audio525826 audio525826, AudioItem audioItem) {
        this.activity = audio525826;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // AssetMetadataTask passes null when the file cannot be read. The three tag fields then
        // become empty strings, not null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // In this path the dialog is prepared after the views are updated, the reverse of the
        // item-only runnable.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
