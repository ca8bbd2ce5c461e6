package com.privator.med_abdelmutalib;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. A tag the file does not have is null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags of the file the retriever has been given.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each field is what extractMetadata returns for its key, so it is null when the file
        // lacks that tag. The year stays text and is not parsed.
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
