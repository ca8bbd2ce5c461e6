/*
 * Receives the outcome of a ShoutcastMetadataTask download for one Audio525826 item. A result is
 * passed on to showTrackInfo together with that item, and some errors record the url.
 */
package com.privator.med_abdelmutalib;

final class Audio525826StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {
    final Audio525826 activity;
    final AudioItem item;

    Audio525826StreamInfoListener(Audio525826 audio525826, AudioItem audioItem) {
        this.activity = audio525826;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_UNREADABLE_PAGE and ERROR_NO_STATUS_PAGE store the url. Any other code leaves
        // lastBadHtml unchanged and shows nothing.
        if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE) {
            this.activity.lastBadHtml = url;
        } else if (errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) {
            this.activity.lastBadHtml = url;
        }
    }
}
