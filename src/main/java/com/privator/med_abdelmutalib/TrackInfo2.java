package com.privator.med_abdelmutalib;

/**
 * The status of a SHOUTcast stream server, as its /7.html status page gives it.
 */
public class TrackInfo2 {
    // Shown when a stream has no status. The screens compare against it by reference.
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 1 when the server has a source connected (online), 0 when it has none (offline).
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbit/s.
    public final int bitrate;
    /**
     * Reached only through getSongTitle. The empty status holds "" here, not null.
     */
    private final String songTitle;

    public TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance, never a new one. The screens tell "no status" apart by
     * reference, so an object with equal fields does not count as empty.
     */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * The song now playing, or "" when the server gives none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
