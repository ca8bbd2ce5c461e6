package com.privator.med_abdelmutalib;

/**
 * Receives the results of a track info download.
 */
final class Audio525846$16                   implements ShoutcastMetadataTask.DownloadListener
{
  private final Audio525846 audio;

  private final AudioItem item;

  Audio525846$16(Audio525846 audio525846, AudioItem audioItem)
  {
    audio = audio525846;
    item = audioItem;
  }

  /**
   * @see ShoutcastMetadataTask.DownloadListener#onTrackInfoDownloaded(TrackInfo2)
   */
  @Override
  public final void onTrackInfoDownloaded         (TrackInfo2 trackInfo)
  {
    Audio525846.access$3300(audio, item, trackInfo);
  }

  /**
   * @see ShoutcastMetadataTask.DownloadListener#onDownloadStatus(String, int)
   */
  @Override
  public final void onDownloadStatus              (String htmlData, int rc)
  {
    // htmlData is kept only for result codes -3 and -1; other codes leave lastBadHtml unchanged.
    if (rc                                        == -3 ||
        rc                                        == -1)
    {
      // keep the returned data for these result codes
      audio.lastBadHtml                           = htmlData;
    }
  }
}
