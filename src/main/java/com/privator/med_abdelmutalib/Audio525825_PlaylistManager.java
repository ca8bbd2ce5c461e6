/*
 * Runs playlist loading, expanding and saving on the single worker thread of an IntentService, one
 * request at a time, and reports each outcome to the rest of the app as local broadcasts. A load
 * reads a saved playlist file and keeps it only if it is no older than the requested maximum age.
 * An expand builds a new playlist from the current one plus four string-array resources, and can
 * then save it. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll progress through the static getters. The static
 * current playlist is replaced after each successful load or expand, and a cancel request is acted
 * on in onStartCommand by flagging whatever loader or builder is running.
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

public class Audio525825_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    private static final String ACTION_PREFIX = "com.privator.med_abdelmutalib.Audio525825.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "com.privator.med_abdelmutalib.Audio525825.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";

    /**
     * Equals 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; it applies only when a load intent
     * carries no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static so the playlist survives between requests and can be read by other classes through
     * getCurrentPlaylist; it is set by broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by a cancel request and read by the worker thread between steps,
     * hence volatile; it is never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so that a cancel or onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio525825_PlaylistManager() {
        super("Audio525825_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylist accept the saved file however old it is,
     * because only a positive maximum can make it stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525825_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Empty or null input is reported as ERROR_SAVING before any file work starts; otherwise the
     * outcome is SAVED or ERROR_SAVING, each followed by its own broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that a cancel arriving during the write can reach this loader.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the playlist only when the file opened, was not cancelled or failed, and is fresh
     * enough; every other path leaves a status explaining why and returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return playlist;
        }
        try {
            // The time is taken before opening, so the time spent reading the file is not counted
            // in the age.
            final long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago
            // is stale; a timestamp later than now gives a negative age and is also treated as
            // stale.
            final long ageMillisecs = now - playlistFile.timestamp;
            // A non-positive maximum age accepts a saved playlist of any age
            final boolean stale = maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs);
            if (stale) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // The service is told about the playlist here, before onHandleIntent checks for
                // cancellation and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is a normal outcome with its own status, so it is neither logged nor
            // treated as a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Every status change goes through here, so the field and the stored copy stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, value.name());
        // commit writes synchronously, so a status read by getStatus right after this call already
        // sees the new value.
        editor.commit();
    }

    /**
     * Reads the status from shared preferences rather than from a service instance, so callers can
     * ask without the service running; UNKNOWN is returned when nothing has been stored yet. The
     * stored string is always an enum name written by saveStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences == null) {
            return status;
        }
        String key = KEY_STATUS;
        if (preferences.contains(key)) {
            String defaultValue = PlaylistStatus.UNKNOWN.name();
            status = PlaylistStatus.valueOf(preferences.getString(key, defaultValue));
        }
        return status;
    }

    /**
     * All three helpers read the stored status, which may be left over from an earlier request if
     * a run ended without setting a final status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = Audio525825_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio525825_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio525825_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Receivers get only the filename; the saved playlist itself is not attached.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only within this process, so these broadcasts never leave
        // the app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is deliberately left running; only a load, or a loader not in the
        // SAVING status, is marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING)
         && (playlistFile != null)
            && (playlistFile.isLoading() || playlistFile.isSaving())
        ) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the one-day default applies; createLoadIntent always sets
            // it to 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked after loading, so a playlist loaded just before the cancel
            // is still reported as an error with status CANCELLED_LOADING.
            if (cancelled
            || (playlistFile != null && playlistFile.isCancelled())
            || (expander != null && expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist == null) {
                // Covers stale, missing and failed files; the status extra tells receivers which
                // one it was.
                broadcastNotLoaded(filename);
            } else {
                broadcastLoaded(filename, playlist);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs an existing current playlist, normally from an earlier load; without
            // one the request fails with ERROR_EXPANDING.
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String srcPlaylistId = playlist.id;
            // The four ids default to 0 when missing, so an expand intent is expected to carry all
            // four array resources.
            final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename makes the empty check pass, and savePlaylist then reports
            // ERROR_SAVING after the expand succeeds.
            final boolean saveAfterExpanding =
                    (!"".equals(filename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder keeps the source id and title and copies author, artwork,
                    // description and language, so only the track list comes from the resources.
                    expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesArrayId);
                        String[] titles = resources.getStringArray(titlesArrayId);
                        String[] descriptions = resources.getStringArray(descriptionsArrayId);
                        String[] trackTypes = resources.getStringArray(trackTypesArrayId);

                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // This branch leaves the earlier cancellation report as the only one, avoiding a
            // second error broadcast.
            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                // Already reported when the request was found cancelled.
            } else if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcPlaylistId);
            } else if (expandedPlaylist != null) {
                // The order matters: EXPANDED is set, the service is told, the broadcast makes the
                // playlist current, and only then is it saved, so a save failure changes the
                // status to ERROR_SAVING after the expansion was reported.
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist is passed here, and broadcastExpanded then makes it
                // current.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, srcPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current at the moment the request is handled; a null one
            // ends in ERROR_SAVING.
            playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    private void broadcastNotLoaded(final String filename) {
        Intent intent = new Intent();

        // The action that this Intent represents.
        intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell apart why nothing was loaded, such as STALE,
        // NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by every failure path; the filename is attached for load and save errors and the
     * playlist id for expand errors, each only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();

        // The action that this Intent represents.
        intent.setAction(BROADCAST_ACTION_ERROR);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Setting the current playlist here means it changes only when a successful load is
            // actually reported.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcasts the Intent to receivers in this app.
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later save request writes the
            // expanded version.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            // Broadcasts the Intent to receivers in this app.
            broadcastManager.sendBroadcast(localIntent);
        }
    }
}
