package com.privator.med_abdelmutalib;

/**
 * One entry of the offline cache index. The cache hands out copies, so a CacheItem read by a
 * screen keeps the values it had when it was read.
 */
public class CacheItem {

    /**
     * Where an entry stands: its download (QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR),
     * READY once its file is there to play or was deleted, and the playback states the screens
     * set on the track that plays (PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum CacheState {
        /**
         * NONE is the state of empty() and of any entry never given a cache state.
         */
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    // Name of the cached file inside the cache directory, empty when none was assigned.
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    // True while the downloaded file is kept for offline use.
    public boolean offline;
    public int size;

    /**
     * The placeholder handed out when there is no cache: no file, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field; a field added to the class must be added here, or copies hand out its
     * default.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.offline = offline;
        item.size = size;
        return item;
    }
}
