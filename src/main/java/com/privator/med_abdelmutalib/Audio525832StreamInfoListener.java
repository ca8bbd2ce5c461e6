package com.privator.med_abdelmutalib;

// Shows the track info once it has been downloaded; on errors -1 and -3
// remembers the text that was received.
final class Audio525832StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {
  final AudioItem track;
  final Audio525832 activity;

  /**
   * Keeps the track whose info was requested so the dialog shows that item.
   */
  Audio525832StreamInfoListener(Audio525832 audio, AudioItem item) {
    activity = audio;
    track = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo2) {
    // All display work happens in showTrackInfo, with the stored track.
    activity.showTrackInfo(track, trackInfo2);
  }

  /**
   * No user message on error. Each matching code overwrites lastBadHtml with the url argument.
   */
  @Override
  public final void onError(String url, int errorCode) {
    // Only error codes -1 and -3 keep the received text; other error codes are ignored.
    if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
            || errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)
      activity.lastBadHtml = url;
  }
}
