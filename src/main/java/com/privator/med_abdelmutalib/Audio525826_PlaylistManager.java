/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. A load reads a file into a Playlist. An
 * expand adds tracks from string-array resources to the current playlist and can then save it. A
 * save writes the current playlist to a file. The static currentPlaylist is shared with other
 * classes and is replaced after each successful load or expand. Every status change is also
 * written to SharedPreferences, so the static is/get helpers can report progress from any context.
 * A cancel is handled early in onStartCommand, on the main thread.
 */
package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio525826_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from this prefix; the extra keys below are separate
     * literals and do not use it.
     */
    private static final String PACKAGE_PREFIX =
            "com.privator.med_abdelmutalib.Audio525826.PlaylistManager.";

    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD =
            PACKAGE_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE =
            PACKAGE_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            PACKAGE_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RESOURCE_ID =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACKTYPES_RESOURCE_ID =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";

    /**
     * Shared across instances and callers: onHandleIntent replaces it after a successful load or
     * expand, an expand reads it as its input, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns these and the main thread reads them in
     * onStartCommand and onDestroy to cancel in-flight work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand and checked by the load and expand branches
     * of onHandleIntent.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Builds and returns a load Intent with the given playlist file name.
    // The context argument may not be null.
    // The filename argument may be null.

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525826_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // default = 0 = don't care
        return intent;
    }

    public Audio525826_PlaylistManager() {
        super("Audio525826_PlaylistManager");
    }

    /**
     * Loads the given playlist filename and returns the Playlist as result.
     * Returns null on error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open() so the age is measured from the start of the
                // request.
                long nowLoadTime = 0;
                long howOldPlaylistMillisecs = Long.MAX_VALUE;
                if (maxAgeMillisecs > 0) {
                    nowLoadTime = System.currentTimeMillis();
                }
                loader.open(this, filename);
                // A cancelled but not failed load returns null and leaves the status as set by the
                // caller, normally LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // load cancelled or failed
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    if (maxAgeMillisecs > 0) {
                        // Example: now = 1,000,000 and loader.timestamp = 950,000 give an age of
                        // 50,000 ms, which passes a max age of 60,000.
                        howOldPlaylistMillisecs = nowLoadTime - loader.timestamp;
                    }

                    // A negative age, from a timestamp later than now, counts as stale, as does
                    // any age above the limit; a max age of zero or less reads the file regardless
                    // of age.
                    if (maxAgeMillisecs <= 0 ||
                            (howOldPlaylistMillisecs >= 0 && howOldPlaylistMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist to
                        // currentPlaylist and the broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.privator.med_abdelmutalib.Audio525826.PlaylistManager", 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // Enum valueOf throws IllegalArgumentException if the stored string is not a
            // PlaylistStatus name, so only setStatus should write this key.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the given playlist
    // under the specified filename.

    private void savePlaylist(Playlist playlist, String filename) {

        // An empty or null name or a null playlist fails before any I/O. The error broadcast then
        // omits the filename extra when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            if (loader != null) {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Must run before sendErrorBroadcast and the not-loaded broadcast, which read the status field
     * into EXTRA_STATUS. commit() writes synchronously, so getStatus sees the new value as soon as
     * this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(KEY_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent saveBroadcast = new Intent();
        saveBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        saveBroadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(saveBroadcast);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        // The preference file name must match the one in getStatus, or the static helpers will
        // read UNKNOWN.
        SharedPreferences prefs = getSharedPreferences("com.privator.med_abdelmutalib.Audio525826.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status carries the reason, such as ERROR_SAVING or CANCELLED_LOADING, so one
        // receiver can tell failures apart.
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcastManager.sendBroadcast(errorBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is saving is left alone while the status is SAVING, so a running save can
        // finish. In any other state, a loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Handle an IntentService.startService() call.
    // note: Only one Intent is processed at a time.

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set first so isLoadingOrExpanding reports true for the whole request, including
                // the early error return.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is missing; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // one day

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                Playlist playlist =
                        loadPlaylist(filename, maxAgeMillisecs);

                // The flag and the loader and expander states can be changed from the main thread
                // by onStartCommand while loadPlaylist runs, so they are checked after it returns.
                // An expander left cancelled by an earlier expand also takes this branch.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }

                else if (playlist != null) {
                    // send broadcast with the loaded playlist
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist; // set the shared variable
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // send broadcast to indicate playlist not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here the status is NOT_FOUND, STALE, ERROR_LOADING or, for a cancel seen
                    // only inside loadPlaylist, LOADING, so receivers can tell why nothing was
                    // loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once so a concurrent setCurrentPlaylist cannot change the input partway
                // through the expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String playlistID = playlist.id;
                // A missing resource extra leaves ID 0, which getStringArray cannot resolve, so
                // callers must supply all four arrays.
                final int filesResourceID =
                        intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResourceID =
                        intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                final int descriptionsResourceID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResourceID =
                        intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still turns it on, and
                // savePlaylist then fails with ERROR_SAVING. For example, a null filename with the
                // flag true ends in an error broadcast after the expanded one.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);

                } else if (playlist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
                        if (expander != null) {
                            final String fileNames[] =
                                    resources.getStringArray(filesResourceID);
                            final String titles[] =
                                    resources.getStringArray(titlesResourceID);
                            final String descriptions[] =
                                    resources.getStringArray(descriptionsResourceID);
                            final String trackTypeValues[] =
                                    resources.getStringArray(trackTypesResourceID);

                            // The builder constructor takes only the id and title, so the playback
                            // flags are copied here to carry them into the built playlist.
                            expanderCopyFlags(playlist, expander);

                            expandedPlaylist =
                                    expander.addTracks(fileNames, titles, descriptions, trackTypeValues).build();
                        }
                    }
                }

                // A cancel found before building has already been reported, so this check stops a
                // second error broadcast.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // Already reported when the request was found cancelled.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistID);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // send broadcast with the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; // set shared variable
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs after the expanded broadcast and replaces EXPANDED with
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistID);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again after its argument checks, or ERROR_SAVING if
                // they fail. The saved playlist is whatever currentPlaylist holds when this
                // request reaches the worker.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void expanderCopyFlags(Playlist playlist, Playlist.PlaylistBuilder expander) {
        expander.shuffleMode = playlist.shuffleMode;
        expander.source = playlist.source;
        expander.repeatMode = playlist.repeatMode;
        expander.ownerClassName = playlist.ownerClassName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop once the flags above are set, which leads to onDestroy
                // and its own cancellation pass.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
