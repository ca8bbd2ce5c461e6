/*
 * Runs as a Runnable that fills Audio525846's track info fields from one AudioItem and shows
 * dialog 2, after removing dialog 3.
 */
package com.privator.med_abdelmutalib;

/**
 * Shows the track info dialog without any retrieved metadata.
 */
final class Audio525846ItemInfoRunnable                   implements Runnable
{
  /**
   * Final, so the runnable shows the item it was built with.
   */
  private final Audio525846 audio;

  private final AudioItem item;

  Audio525846ItemInfoRunnable(Audio525846 audio525846, AudioItem audioItem)
  {
    audio = audio525846;
    item = audioItem;
  }

  /**
   * @see Runnable#run()
   */
  @Override
  public final void run                           ()
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();
    // The dialog is prepared before any field is set; the tags listener prepares it after
    // updateTrackInfoViews.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle                          = item.title;
    audio.trackInfoArtist                         = "";
    audio.trackInfoAlbum                          = "";
    audio.trackInfoYear                           = "";
    audio.trackInfoShoutcast                      = "";
    audio.trackInfoDescription                    = item.description;

    audio.updateTrackInfoViews();
    audio.showingTrackInfo                        = true;
    audio.showDialog(2);
  }
}
