package com.privator.med_abdelmutalib;

/**
 * Receives the tags found by an AssetMetadataTask or a RemoteMetadataTask, on the UI thread.
 */
public interface MetadataListener {
    /**
     * @param trackInfo the file's tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}
