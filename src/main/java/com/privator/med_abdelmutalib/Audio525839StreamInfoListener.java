/*
 * Forwards the result of a stream metadata fetch to an Audio525839 activity for one fixed audio
 * item. Success hands the item and the parsed info to showTrackInfo. Only the two listed failure
 * codes record the stream URL in the activity's lastBadHtml; every other code is dropped.
 */
package com.privator.med_abdelmutalib;

final class Audio525839StreamInfoListener implements ShoutcastMetadataTask.DownloadListener {
    final Audio525839 audioActivity;
    final AudioItem item;

    Audio525839StreamInfoListener(Audio525839 activity, AudioItem audioItem) {
        this.audioActivity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audioActivity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
                || errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) {
            audioActivity.lastBadHtml = url;
        }
    }
}
