/*
 * Fills the Audio525832 screen's track info fields from the list item only and opens dialog 2. The
 * title and description come from the item, and the other four fields are set empty.
 */
package com.privator.med_abdelmutalib;

final class Audio525832ItemInfoRunnable implements Runnable {
  final AudioItem track;
  final Audio525832 activity;

  Audio525832ItemInfoRunnable(Audio525832 audio, AudioItem item) {
    activity = audio;
    track = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Called before the fields are filled, whereas the tags listener calls it after
    // updateTrackInfoViews.
    activity.prepareTrackInfoDialog();
    activity.trackInfoTitle = track.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
