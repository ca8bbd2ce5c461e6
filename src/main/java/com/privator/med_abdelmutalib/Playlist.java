package com.privator.med_abdelmutalib;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the state of playing them: the current track, the shuffle and
 * repeat modes and the play order. A screen builds it from its resource arrays with a
 * PlaylistBuilder; its PlaylistManager expands playlist entries into tracks and keeps it in a
 * file with a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {
        /** Tracks play in list order. */
        SEQUENTIAL,
        /** Tracks play in the random order made by the last shuffle. */
        SHUFFLE
    }

    public enum RepeatMode {
        /** Playback stops after the last track. */
        OFF,
        /** A track that ends starts again; skipping still moves on. */
        ONE_TRACK,
        /** After the last track the first one follows. */
        ALL_TRACKS
    }

    /** Where a playlist comes from. */
    public enum PlaylistSource {
        /** Made by the app from a screen's track arrays. */
        AUTOMATIC
    }

    /** Why the playlist moves to the next track. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track ended. */
        AUTOMATIC
    }

    /** Tells the playlist apart: a screen and the service compare playlists by it. */
    public final String id;
    public final String title;
    /** Asset folder of the bundled tracks; empty or null means the root of assets/. */
    public final String folder;
    /**
     * Null when read from a file that names no source.
     */
    public final PlaylistSource source;
    /** Class name of the screen that made the playlist. */
    public final String ownerClassName;
    public final String author;
    public final String description;
    public final String artwork;
    public final String category;
    public final String language;
    public final String version;
    public final String link;

    /**
     * Public and mutable; changing it switches the play order next() and previous() follow at
     * once, without reshuffling.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** State of the player for this playlist; AudioService keeps it up to date while it plays it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Set only in the constructor and never changed, so order and isValidIndex stay in step with
     * it.
     */
    private final List<AudioItem> items;
    /** Play order used in SHUFFLE mode: order[k] is the index of the k-th track to play. */
    private int[] order;
    /**
     * Kept at -1 for an empty list; setCurrentIndex stores any value unchecked, so readers go
     * through isValidIndex.
     */
    private int currentIndex;

    private static final Random random = new Random();

    Playlist(final PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        folder = builder.folder;
        source = builder.source;
        ownerClassName = builder.ownerClassName;
        author = builder.author;
        description = builder.description;
        artwork = builder.artwork;
        category = builder.category;
        language = builder.language;
        version = builder.version;
        link = builder.link;
        // Modes the builder left unset default to SEQUENTIAL and OFF.
        shuffleMode = builder.shuffleMode != null ? builder.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = builder.repeatMode != null ? builder.repeatMode : RepeatMode.OFF;
        // Copied, so tracks the builder adds later do not reach the playlist.
        items = new ArrayList<AudioItem>(builder.items);
        // Starts as the identity order 0, 1, 2 ..., so SHUFFLE plays list order until shuffle()
        // runs or a saved order is read.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // A stored index outside the list falls back to the first track, or -1 with no tracks:
        // index 7 of 3 tracks becomes 0.
        currentIndex = isValidIndex(builder.currentIndex) ? builder.currentIndex : (items.isEmpty() ? -1 : 0);
    }

    /**
     * True when any entry of the screen's track arrays is a playlist to expand, so the screen
     * has its manager expand (and save) the list instead of building it from the arrays.
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // The types array may be shorter than files; a missing type is passed as null with the
            // file name.
            String type = i < types.length ? types[i] : null;
            if (AudioItem.TrackType.fromString(type, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. A playlist
     * holds no shared state that could be out of step, so there is nothing to check.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index in list order, or null for an index outside the list. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 for an empty list. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first track that is the same as the item, or -1. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first track with the uri, or -1. */
    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Tracks with a null uri never match, and a null uri finds nothing.
            if (itemUri != null && itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same id, even when one of the two was read again from its file and holds
     * new objects.
     */
    public boolean matches(final Playlist other) {
        if (other == null) {
            return false;
        }
        // Two playlists without an id match each other.
        return id == null ? other.id == null : id.equals(other.id);
    }

    /**
     * True when the other playlist has the same tracks in the same places and the same play
     * order, so that shuffling it again is not needed to be in step with this one.
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Compares item i and place i of the order together; both have one slot per track.
            if (!items.get(i).isSameAs(other.items.get(i)) || order[i] != other.order[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new random play order for SHUFFLE mode. The current track comes first in it, so
     * every other track follows before any plays twice.
     */
    public void shuffle() {
        // Fisher-Yates: each place swaps with a random one at or before it, so every order is
        // equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // With no valid current track the order stays as shuffled.
        int position = positionOf(currentIndex);
        if (position > 0) {
            int swap = order[0];
            order[0] = order[position];
            order[position] = swap;
        }
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK stays current;
     * after the last track only ALL_TRACKS starts over. Returns false when there is no next track
     * (the current index is then left as it was).
     */
    public boolean next(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Without a valid current track ONE_TRACK falls through and moves on like OFF.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // -1 for no valid current track makes the next place 0, so playback starts at the first
        // track in play order.
        int position = positionOf(currentIndex);
        if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one in play order; before the first track only
     * ALL_TRACKS goes round to the last one. Returns false when there is no track before.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track only ALL_TRACKS moves, to the last place.
        int position = positionOf(currentIndex);
        if (position > 0) {
            currentIndex = trackAt(position - 1);
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
            return true;
        }
        return false;
    }

    /** Track index at a place of the play order of the current mode. */
    private int trackAt(final int position) {
        // In SEQUENTIAL the place is the index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Place of a track in the play order of the current mode, or -1. */
    private int positionOf(final int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Collects the fields and tracks of a playlist. Screens set id, source, modes and owner and
     * add their track arrays; the managers make one with the id and title of the current
     * playlist and add the arrays again, which expands every playlist entry into its tracks.
     * Expanding runs on the manager's worker thread and can be cancelled from another thread.
     */
    public static class PlaylistBuilder {

        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public String id;
        public String title;
        public String folder;
        public PlaylistSource source;
        public String ownerClassName;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String author;
        public String description;
        public String artwork;
        public String category;
        public String language;
        public String version;
        public String link;
        /**
         * -1 leaves the choice to the constructor: the first track, or -1 for no tracks.
         */
        public int currentIndex = -1;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() runs on another thread than addTracks.
         */
        private volatile BuildState state = BuildState.PENDING;
        /**
         * Set only while an entry expands, so cancel() reaches the download that is running.
         */
        private volatile PlaylistExpander expander;

        public PlaylistBuilder(final Context context) {
            this.context = context;
        }

        public PlaylistBuilder(final Context context, final String id, final String title) {
            this.context = context;
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of a screen's four resource arrays (see the String[] form). */
        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId,
                                         final int descriptionsResId, final int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry; a playlist entry is read and replaced by the tracks it lists.
         * A failed read makes build() return null; after a cancel the remaining entries are left
         * out.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] trackTypes) {
            // Only a fresh builder starts; after one call the state is DONE, FAILED or CANCELLED
            // and later calls add nothing.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            // The state is checked per entry, so a cancel or a failed entry leaves out everything
            // after it.
            for (int i = 0; i < files.length && state == BuildState.RUNNING; i++) {
                String file = files[i];
                // Missing titles and descriptions become empty strings.
                String entryTitle = i < titles.length ? titles[i] : "";
                String entryDescription = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromString(
                        i < trackTypes.length ? trackTypes[i] : null, file);
                if (!type.isExpandable()) {
                    items.add(new AudioItem(file, entryTitle, entryDescription, type));
                    continue;
                }
                // Published before expand() so cancel() can disconnect it mid-download.
                expander = new PlaylistExpander(context, folder, file);
                try {
                    items.addAll(expander.expand(entryDescription));
                } catch (IOException e) {
                    e.printStackTrace();
                    // A cancel makes expand() throw too; that case stays CANCELLED, not FAILED.
                    if (state == BuildState.RUNNING) {
                        state = BuildState.FAILED;
                    }
                }
                // Cleared so a later cancel() does not reach a finished expander.
                expander = null;
            }
            if (state == BuildState.RUNNING) {
                state = BuildState.DONE;
            }
            return this;
        }

        /** The playlist, or null when expanding an entry failed or was cancelled. */
        public Playlist build() {
            // A builder that never ran addTracks still builds, with whatever items it holds.
            if (state == BuildState.FAILED || state == BuildState.CANCELLED) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            // Set before the expander is reached, so addTracks stops after the current entry even
            // when none is running yet.
            state = BuildState.CANCELLED;
            PlaylistExpander running = expander;
            if (running != null) {
                running.cancel();
            }
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /** Made, but no tracks added yet. */
        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        /** Adding (and expanding) tracks. */
        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Reads one playlist entry, an .m3u or .pls file bundled under assets/ (relative to the
     * playlist folder) or at a web address, and makes a track of each file it lists. Entries of a
     * bundled list are bundled files in the same folder unless they are web addresses; relative
     * entries of a remote list are resolved against its address. A web entry with an unknown
     * length (-1) is a live stream. cancel() stops a running download from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Used for both connecting and each read, in milliseconds (15 seconds).
         */
        private static final int TIMEOUT_MILLISECS = 15000;

        private final Context context;
        private final String folder;
        private final String uri;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(final Context context, final String folder, final String uri) {
            this.context = context;
            this.folder = folder;
            this.uri = uri;
        }

        public List<AudioItem> expand(final String description) throws IOException {
            String text = readText();
            // readAll returns partial text after a cancel; throwing here keeps a cut-off list from
            // becoming tracks.
            if (cancelled) {
                throw new InterruptedIOException("Expanding " + uri + " was cancelled");
            }
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            List<Boolean> live = new ArrayList<Boolean>();
            // Leading space and case are ignored; any text without this header is read as M3U.
            if (text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]")) {
                parsePls(text, files, titles, live);
            } else {
                parseM3u(text, files, titles, live);
            }
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            boolean remoteList = AudioItem.isWebAddress(uri);
            for (int i = 0; i < files.size(); i++) {
                String file = files.get(i);
                // Relative entries are resolved against the list's address: "b.mp3" in a list at
                // ".../a/list.m3u" becomes ".../a/b.mp3".
                if (remoteList && !AudioItem.isWebAddress(file)) {
                    file = new URL(new URL(uri), file).toString();
                }
                AudioItem.TrackType type;
                // In a bundled list every entry that is not a web address is a bundled file.
                if (!AudioItem.isWebAddress(file)) {
                    type = AudioItem.TrackType.ASSET;
                } else {
                    type = live.get(i) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE;
                }
                String title = titles.get(i);
                if (title == null || title.length() == 0) {
                    // Without a title the last path part is used: ".../a/b.mp3" gives "b.mp3".
                    title = file.substring(file.lastIndexOf('/') + 1);
                }
                tracks.add(new AudioItem(file, title, description, type));
            }
            return tracks;
        }

        /**
         * The flag stops readAll between reads; disconnecting ends a read that is waiting on the
         * network.
         */
        public void cancel() {
            cancelled = true;
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        private String readText() throws IOException {
            if (!AudioItem.isWebAddress(uri)) {
                // The folder is a prefix under assets/: folder "music" and "list.m3u" give
                // "music/list.m3u".
                String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
                InputStream in = context.getAssets().open(path);
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            }
            HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLISECS);
                http.setReadTimeout(TIMEOUT_MILLISECS);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + uri);
                }
                InputStream in = http.getInputStream();
                try {
                    return readAll(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so cancel() never reaches a finished connection.
                connection = null;
                http.disconnect();
            }
        }

        private String readAll(final InputStream in) throws IOException {
            // Playlist files are read as UTF-8.
            Reader reader = new InputStreamReader(in, "UTF-8");
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[4096];
            int count;
            // The flag is checked before each 4096-char read; a cancel returns the text read so
            // far.
            while (!cancelled && (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
            return text.toString();
        }

        /** #EXTINF:length,title lines name the file on the next line. */
        private static void parseM3u(final String text, final List<String> files, final List<String> titles,
                                     final List<Boolean> live) throws IOException {
            BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            String title = null;
            boolean unknownLength = false;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:" is 8 characters: "#EXTINF:-1,Radio" gives length "-1" and title
                    // "Radio", marking the next file live.
                    String length = comma >= 0 ? line.substring(8, comma) : line.substring(8);
                    unknownLength = length.trim().startsWith("-");
                    // Without a comma the line gives no title.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    files.add(line);
                    titles.add(title);
                    live.add(unknownLength);
                    // Title and length belong to the next file line only.
                    title = null;
                    unknownLength = false;
                }
            }
        }

        /** FileN=, TitleN= and LengthN= keys of a [playlist] section. */
        private static void parsePls(final String text, final List<String> files, final List<String> titles,
                                     final List<Boolean> live) throws IOException {
            // Sorted by entry number, so File2= before File1= in the text still lists File1 first.
            java.util.TreeMap<Integer, String[]> entries = new java.util.TreeMap<Integer, String[]>();
            BufferedReader reader = new BufferedReader(new java.io.StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                String key = line.substring(0, equals).trim().toLowerCase(java.util.Locale.US);
                String value = line.substring(equals + 1).trim();
                // Keys are matched by prefix after lower-casing; others such as NumberOfEntries
                // are skipped.
                int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
                if (field < 0) {
                    continue;
                }
                // The rest of the key is the number: "file12" gives 12; a bare "file" gives "" and
                // is skipped below.
                String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                try {
                    Integer n = Integer.valueOf(number);
                    if (!entries.containsKey(n)) {
                        entries.put(n, new String[3]);
                    }
                    // A repeated key overwrites the earlier value.
                    entries.get(n)[field] = value;
                } catch (NumberFormatException e) {
                    // Not a numbered entry key
                }
            }
            for (String[] entry : entries.values()) {
                // Numbers with only a Title or Length and no File give no track.
                if (entry[0] != null && entry[0].length() > 0) {
                    files.add(entry[0]);
                    titles.add(entry[1]);
                    // A length starting with "-", e.g. -1, marks a live stream.
                    live.add(entry[2] != null && entry[2].startsWith("-"));
                }
            }
        }
    }

    /**
     * Keeps a playlist in a JSON file of the app's files: id, fields, modes, play order, current
     * track, tracks and the time of saving. open() reads the file and its timestamp, so a manager
     * can judge its age before read() makes the playlist. Another thread may set state to
     * CANCELLED; a cancelled save leaves the old file in place.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, LOADING, OPENED, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so a cancel set by another thread is seen by the loops that check it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** Milliseconds since 1970 when the file was saved; set by open() and save(). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by open(); read() needs an open() that reached OPENED.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves the playlist. */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none and IOException when
         * it cannot be read or parsed.
         */
        public void open(final Context context, final String filename) throws IOException {
            setState(LoadState.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    // Cancel is checked per 4 KB chunk.
                    while (!isCancelled() && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // Returns without an exception and without parsing; callers check
                    // isCancelled().
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as unparseable.
                timestamp = json.getLong("timestamp");
                setState(LoadState.OPENED);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /** Makes the playlist of the opened file. */
        public Playlist read(final Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(context, json.optString("id", null),
                        json.optString("title", null));
                builder.folder = json.optString("folder", null);
                // An unknown source name throws IllegalArgumentException, reported below as a
                // broken file.
                builder.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
                builder.ownerClassName = json.optString("ownerClassName", null);
                // Both modes are required; a missing one makes the file broken.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.artwork = json.optString("artwork", null);
                builder.category = json.optString("category", null);
                builder.language = json.optString("language", null);
                builder.version = json.optString("version", null);
                builder.link = json.optString("link", null);
                builder.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // The constructor sets the identity order, replaced just below by the saved one.
                Playlist result = new Playlist(builder);
                JSONArray order = json.getJSONArray("order");
                // A saved order whose length differs from the track count is ignored and the
                // identity order kept.
                if (order.length() == result.order.length) {
                    for (int k = 0; k < order.length(); k++) {
                        result.order[k] = order.getInt(k);
                    }
                }
                setState(LoadState.LOADED);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException("Broken playlist file", e);
            }
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(final Context context, final String filename) throws IOException {
            setState(LoadState.SAVING);
            // Same directory as openFileInput, so open() reads what save() wrote.
            File file = context.getFileStreamPath(filename);
            // Written beside the file and renamed over it, so a failed or cancelled save never
            // leaves a half-written playlist file.
            File temp = new File(file.getPath() + ".tmp");
            try {
                long now = System.currentTimeMillis();
                byte[] bytes = toJson(playlist, now).toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // Checked last before the rename, the only step that touches the real file.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving " + filename + " was cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                // The timestamp changes only when the save succeeds.
                timestamp = now;
                setState(LoadState.SAVED);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            } finally {
                // After a successful rename no temp file is left; on failure this removes the
                // partial one.
                temp.delete();
            }
        }

        private static JSONObject toJson(final Playlist playlist, final long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // put() with a null value leaves the key out; optString(key, null) reads that back as
            // null.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source != null ? playlist.source.name() : null);
            json.put("ownerClassName", playlist.ownerClassName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("version", playlist.version);
            json.put("link", playlist.link);
            // -1 for an empty list is stored as it is.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int position : playlist.order) {
                order.put(position);
            }
            json.put("order", order);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        /** A cancel set by another thread is kept. */
        private void setState(final LoadState newState) {
            // CANCELLED is final: once another thread sets it, no later step overwrites it.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
