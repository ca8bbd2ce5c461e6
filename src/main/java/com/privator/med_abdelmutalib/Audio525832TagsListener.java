/*
 * Turns tags read for one Audio525832 item into track info fields and opens dialog 2. The title
 * and description always come from the item, and artist, album and year come from the tags when
 * present.
 */
package com.privator.med_abdelmutalib;

final class Audio525832TagsListener implements MetadataListener {
  final AudioItem track;
  final Audio525832 activity;

  Audio525832TagsListener(Audio525832 audio, AudioItem item) {
    activity = audio;
    track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = track.title;
    // A null argument comes from AssetMetadataTask when the file cannot be read. The three tag
    // fields are then blanked instead of being set to null.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = track.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    // Runs after the views are updated here, the reverse of the item-only runnable.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
