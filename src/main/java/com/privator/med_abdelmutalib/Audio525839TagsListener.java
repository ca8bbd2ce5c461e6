/*
 * Receives the tag metadata found for one audio item and writes it into the Audio525839 activity's
 * track fields, then opens dialog 2. Title and description always come from the item itself.
 * Artist, album and year come from the result, or become empty strings when the result is null.
 * Genre is always cleared.
 */
package com.privator.med_abdelmutalib;

final class Audio525839TagsListener implements MetadataListener {
    final Audio525839 audioActivity;
    final AudioItem item;

    Audio525839TagsListener(Audio525839 activity, AudioItem audioItem) {
        this.audioActivity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audioActivity.removeDialog(3);
        audioActivity.clearTrackInfo();
        audioActivity.trackTitle = this.item.title;
        if (info != null) {
            audioActivity.trackArtist = info.artist;
            audioActivity.trackAlbum = info.album;
            audioActivity.trackYear = info.year;
        } else {
            audioActivity.trackArtist = "";
            audioActivity.trackAlbum = "";
            audioActivity.trackYear = "";
        }
        audioActivity.trackGenre = "";
        audioActivity.trackDescription = this.item.description;
        audioActivity.updateTrackInfoViews();
        audioActivity.showingTrackInfo = true;
        audioActivity.prepareTrackInfoDialog();
        audioActivity.showDialog(2);
    }
}
