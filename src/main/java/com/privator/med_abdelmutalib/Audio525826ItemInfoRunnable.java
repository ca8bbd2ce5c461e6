/*
 * Fills the Audio525826 screen's track info fields from the list item alone, with no tag lookup,
 * and opens dialog 2. After dialog 3 is removed and the fields are cleared, the title and
 * description come from the item, and artist, album, year and shoutcast are set to empty strings.
 */
package com.privator.med_abdelmutalib;

final class Audio525826ItemInfoRunnable implements Runnable {
    final Audio525826 activity;
    final AudioItem item;

    Audio525826ItemInfoRunnable(Audio525826 audio525826, AudioItem audioItem) {
        this.activity = audio525826;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // prepareTrackInfoDialog runs here, before the fields are set. The tags path calls it only
        // after updateTrackInfoViews.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        // Set before showDialog(2), so the flag is already true when the dialog opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
