package com.privator.med_abdelmutalib;

/**
 * Forwards metadata lookups for one audio item back to the activity that started them.
 */
final class Audio525841StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {
    /**
     * Both fields are final and set once, so one listener belongs to exactly one lookup and one
     * item.
     */
    final Audio525841 activity;
    final AudioItem item;
    
    Audio525841StreamInfoListener (final Audio525841 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * Called when the metadata for the selected audio item has been obtained.
     *
     * @param data The metadata that was found
     */
    @Override
    public final void onTrackInfo(final TrackInfo2 data) {
        // Passes the item captured at construction, so the result stays tied to the item the
        // lookup began with even if another item is selected meanwhile.
        this.activity.showTrackInfo(this.item, data);
    }

    /**
     * Called when the metadata could not be obtained.
     *
     * @param url       The url of the stream that was checked
     * @param errorCode The error code; for -3 and -1 the url is remembered
     */
    @Override
    public final void onError(final String url, final int errorCode) {
        // Only codes -3 and -1 record the url in lastBadHtml. Every other failure code is
        // ignored here.
        switch (errorCode) {
            case ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE:
            case ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE: {
                this.activity.lastBadHtml = url;
                break;
            }
        }
    }
}
