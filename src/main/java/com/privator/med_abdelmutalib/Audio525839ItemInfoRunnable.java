/*
 * Runnable that loads one audio item into the activity's track info fields and then swaps dialog 3
 * for dialog 2. Only title and description come from the item; the other four fields are set
 * empty.
 */
package com.privator.med_abdelmutalib;

final class Audio525839ItemInfoRunnable implements Runnable {
    final Audio525839 audioActivity;
    final AudioItem item;

    Audio525839ItemInfoRunnable(Audio525839 activity, AudioItem audioItem) {
        this.audioActivity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audioActivity.removeDialog(3);
        audioActivity.clearTrackInfo();
        audioActivity.prepareTrackInfoDialog();
        audioActivity.trackTitle = this.item.title;
        audioActivity.trackArtist = "";
        audioActivity.trackAlbum = "";
        audioActivity.trackYear = "";
        audioActivity.trackGenre = "";
        audioActivity.trackDescription = this.item.description;
        // Runs after every field is assigned, so the views get the full set of new values.
        audioActivity.updateTrackInfoViews();
        audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(2);
    }
}
