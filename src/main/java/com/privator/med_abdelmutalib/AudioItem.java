package com.privator.med_abdelmutalib;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri and type), what the list shows (title and
 * description) and the tags a track info lookup may fill in (artist, album, year). Parcelable so
 * the screens can keep the item of an open dialog in their instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track entry is. The lower-case name is the value of the entry in a screen's
     * track_types array (for example "asset").
     */
    public enum TrackType {
        /** A file bundled with the app under assets/, relative to the playlist folder. */
        ASSET,
        /** A whole file on a web server: it can be played, downloaded into the cache and shared. */
        REMOTE,
        /** A live stream on a web server: it can be played and shared, but not downloaded. */
        STREAM,
        /** A playlist file (.m3u or .pls), bundled or on a web server, that expands into tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /**
         * Reads a track_types entry. An empty or unknown entry is taken from the uri: a web
         * address is a remote file, anything else a bundled one.
         */
        public static TrackType fromString(final String value, final String uri) {
            // A null value goes straight to the uri guess. The match trims and ignores case, so "
            // Remote " gives REMOTE.
            if (value != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return isWebAddress(uri) ? REMOTE : ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, because writeToParcel calls type.name() and would fail on
        // null.
        this.type = type != null ? type : TrackType.ASSET;
    }

    protected AudioItem(final Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        // valueOf needs the exact name that writeToParcel wrote. The reads must keep the order of
        // the writes.
        type = TrackType.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * An item that stands for "no track": it is the same as no real item of a playlist.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * True for a whole remote file, which the cache can download. Live streams and bundled files
     * are not downloadable.
     */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when the uri is a web address that can be shown and shared with others (a remote file
     * or a live stream); a bundled file has no address outside the app.
     */
    public boolean isShareable() {
        // A REMOTE or STREAM item whose uri is not a web address is still not shareable.
        return (type == TrackType.REMOTE || type == TrackType.STREAM) && isWebAddress(uri);
    }

    /**
     * Two items are the same track when uri, type, title and description agree; the tags filled
     * in by a lookup do not count. A playlist read from its file holds new objects for the same
     * tracks, so object identity is not enough.
     */
    public boolean isSameAs(final AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Null texts on both sides count as equal; artist, album and year are left out on purpose.
        return type == other.type
                && textEquals(uri, other.uri)
                && textEquals(title, other.title)
                && textEquals(description, other.description);
    }

    /**
     * Null-safe form of isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        if (a == null) {
            return b == null;
        }
        return a.isSameAs(b);
    }

    static boolean isWebAddress(final String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean textEquals(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order of these writes must stay the same as the reads in the Parcel constructor.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
