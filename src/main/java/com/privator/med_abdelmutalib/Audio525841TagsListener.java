package com.privator.med_abdelmutalib;

/**
 * Fills the track info dialog for one item once the metadata check finishes, whether or not
 * metadata was found.
 */
final class Audio525841TagsListener implements MetadataListener {
    /**
     * Holding the item here ties the result to the item the check began for, whatever is selected
     * when it finishes.
     */
    final Audio525841 activity;
    final AudioItem item;
    
    Audio525841TagsListener (final Audio525841 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Called when the metadata check for this audio item has finished.
     *
     * @param data The metadata that was found for that item, or null
     */
    @Override
    public final void onTrackInfo(final TrackInfo data) {
        
        // Remove the "checking for metadata" dialog (id 3)
        this.activity.removeDialog(3);
        
        // Reset all the metadata fields
        this.activity.clearTrackInfo();
        
        // Set them again to include the found metadata
        this.activity.trackInfoTitle = this.item.title;
        // With no metadata, the artist, album and year fields are set to empty strings rather than
        // left unset, so the dialog shows blanks instead of values from an earlier item.
        if (data != null) {
            this.activity.trackInfoArtist = data.artist;
            this.activity.trackInfoAlbum = data.album;
            this.activity.trackInfoYear = data.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Tag metadata has no Shoutcast block, so that row is always blanked on this path.
        this.activity.trackInfoShoutcast = "";
        // The description always comes from the item itself, never from the tag data.
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed after every field is assigned, so the dialog never shows a mix of
        // old and new values.
        this.activity.updateTrackInfoViews();
        
        // Show the track info dialog (id 2)
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
