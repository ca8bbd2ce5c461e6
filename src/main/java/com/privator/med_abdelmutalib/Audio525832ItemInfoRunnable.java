package com.privator.med_abdelmutalib;

final class Audio525832ItemInfoRunnable implements Runnable {
  final AudioItem track;
  final Audio525832 this$0;

  Audio525832ItemInfoRunnable(Audio525832 audio525832_this, AudioItem audioitem) {
    this$0 = audio525832_this;
    track = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    // Prepared before the fields are set, the reverse of the metadata path.
    this$0.prepareTrackInfoDialog();
    this$0.trackInfoTitle = track.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = track.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
