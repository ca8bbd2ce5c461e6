/*
 * Opens the track info dialog for one Audio525841 item without using any lookup result. It resets
 * the activity's state, takes title and description from the item, and sets artist, album, year
 * and shoutcast text to empty strings. It then refreshes the views and shows dialog 2.
 */
package com.privator.med_abdelmutalib;

final class Audio525841ItemInfoRunnable implements Runnable {
    final Audio525841 activity;
    final AudioItem item;
    
    Audio525841ItemInfoRunnable (final Audio525841 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Dialog 3 checks for track info, dialog 2 shows it
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
