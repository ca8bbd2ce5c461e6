/*
 * Receives the tags read for one AudioItem and shows them in Audio525846's dialog 2, overwriting
 * every track info field the previous track set.
 */
package com.privator.med_abdelmutalib;

/**
 * Shows the track info dialog once the track metadata has been retrieved.
 */
final class Audio525846TagsListener                   implements MetadataListener
{
private final Audio525846 audio;

private final AudioItem item;

Audio525846TagsListener(Audio525846 audio525846, AudioItem audioItem)
{
  audio = audio525846;
  item = audioItem;
}

  /**
   * @see MetadataListener#onTrackInfo(TrackInfo)
   */
  @Override
  public final void onTrackInfo                   (TrackInfo info)
  {
    audio.removeDialog(3);
    audio.clearTrackInfo();

    audio.trackInfoTitle                          = item.title;

    // When no tags were read the dialog still opens, with artist, album and year set to empty
    // strings.
    if (info                                      != null)
    {
      audio.trackInfoArtist                       = info.artist;
      audio.trackInfoAlbum                        = info.album;
      audio.trackInfoYear                         = info.year;
    }
    else
    {
      audio.trackInfoArtist                       = "";
      audio.trackInfoAlbum                        = "";
      audio.trackInfoYear                         = "";
    }

    // Shoutcast info is never filled here; only the title, the three tags and the item's
    // description are.
    audio.trackInfoShoutcast                      = "";
    audio.trackInfoDescription                    = item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo                        = true;

    // Preparing comes after updateTrackInfoViews here, the opposite order to the item-info
    // runnable.
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
