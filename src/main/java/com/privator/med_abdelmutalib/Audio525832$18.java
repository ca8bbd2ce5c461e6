package com.privator.med_abdelmutalib;

final class Audio525832$18 implements Runnable {
  final AudioItem track;
  final Audio525832 this$0;

  Audio525832$18(Audio525832 audio525832_this, AudioItem audioitem) {
    this$0 = audio525832_this;
    track = audioitem;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio525832.hideTrackInfoProgress(this$0);
    // Prepared before the fields are set, the reverse of the metadata path.
    Audio525832.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = track.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = track.description;
    Audio525832.refreshTrackInfoText(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
