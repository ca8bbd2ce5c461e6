package com.privator.med_abdelmutalib;

final class Audio525832TagsListener implements MetadataListener {
  final AudioItem track;
  final Audio525832 this$0;

  Audio525832TagsListener(Audio525832 audio525832_this, AudioItem audioitem) {
    this$0 = audio525832_this;
    track = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackInfoTitle = track.title;
    // With no metadata the fields are cleared rather than kept, so a previous track's artist,
    // album and year are not shown.
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = track.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    // Prepared after the text is refreshed, just before dialog 2 is shown.
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
