package com.privator.med_abdelmutalib;

/**
 * Receives the results of a track info download.
 */
final class Audio525846StreamInfoListener                   implements ShoutcastMetadataTask.DownloadListener
{
  /**
   * Final fields: one listener serves one activity and one item.
   */
  private final Audio525846 audio;

  private final AudioItem item;

  Audio525846StreamInfoListener(Audio525846 audio525846, AudioItem audioItem)
  {
    audio = audio525846;
    item = audioItem;
  }

  /**
   * @see ShoutcastMetadataTask.DownloadListener#onTrackInfo(TrackInfo2)
   */
  @Override
  public final void onTrackInfo                   (TrackInfo2 trackInfo)
  {
    // Passed on without a null check, together with the item given at construction, so the
    // activity knows which track the result belongs to.
    audio.showTrackInfo(item, trackInfo);
  }

  /**
   * @see ShoutcastMetadataTask.DownloadListener#onError(String, int)
   */
  @Override
  public final void onError                       (String url, int errorCode)
  {
    // url is kept only for result codes -3 and -1; other codes leave lastBadHtml unchanged.
    if (errorCode                                 == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE ||
        errorCode                                 == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)
    {
      // keep the returned data for these result codes
      audio.lastBadHtml                           = url;
    }
  }
}
