/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread and reports each
 * outcome as a local broadcast. Status lives in two places: a volatile field that this instance's
 * broadcasts read, and a private SharedPreferences entry under "STATUS" that the static helpers
 * read from any ContextWrapper. A load reads a file through PlaylistLoader, checks its age, then
 * hands the result to AudioService and to the static currentPlaylist. An expand builds a larger
 * playlist with PlaylistBuilder from currentPlaylist plus four string-array resources, so
 * currentPlaylist must already be set by a load, an earlier expand or setCurrentPlaylist. A save
 * writes currentPlaylist, and a cancel is caught in onStartCommand before it is queued.
 */
package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.privator.med_abdelmutalib.Playlist.PlaylistBuilder;
import com.privator.med_abdelmutalib.Playlist.PlaylistLoader;
import com.privator.med_abdelmutalib.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it runs onHandleIntent for one queued intent at a time on a single
 * background thread.
 */
public class Audio525846_PlaylistManager extends IntentService{

    // actions this IntentService can perform
    public static final String ACTION_LOAD
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.LOAD";

    public static final String ACTION_SAVE
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.SAVE";

    public static final String ACTION_EXPAND
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.EXPAND";

    public static final String ACTION_CANCEL
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID of the loaded playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME of the file written.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // i.e. playlist not found, stale or not readable
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Always carries EXTRA_STATUS, plus EXTRA_FILENAME after a load or save, or EXTRA_PLAYLIST_ID
     * after an expand, whichever is non-null.
     */
    public static final String BROADCAST_ERROR
            = "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.ERROR";

    /**
     * The extra names use a shorter prefix than the actions and broadcasts, so getPrefix does not
     * match them.
     */
    public static final String EXTRA_FILENAME
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";

    /**
     * Zero or a negative value turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";

    // ID resources
    public static final String EXTRA_FILES_RES_ID
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An empty filename stops the save, but a missing one still goes to savePlaylist and ends as
     * ERROR_SAVING with an error broadcast.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Null until onCreate runs, and every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    // This current playlist is updated whenever
    // load or expand are successful
    private static Playlist currentPlaylist;
    /**
     * Replaced by each load and save and read from the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder expander;
    /**
     * The in-memory copy that sendErrorBroadcast and the NOT_LOADED broadcast read; setStatus
     * keeps it equal to the stored value.
     */
    private volatile PlaylistStatus status
            = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Matches the start of the action and broadcast names, not of the extra names.
     */
    public static String getPrefix() {
        return "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.";
    }

    public Audio525846_PlaylistManager() {
        super("Audio525846_PlaylistManager");
    }

    /**
     * Reads the stored status, so callers need no reference to a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; valueOf throws
     * IllegalArgumentException for a stored string that is not a constant name, but putStatus only
     * ever stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
                contextWrapper.getSharedPreferences(
                        "com.privator.med_abdelmutalib.Audio525846.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (   playlistManagerPrefs != null
                && playlistManagerPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    playlistManagerPrefs.getString(
                            "STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Static, so the playlist is shared by every service instance and every caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static Intent createLoadIntent(Context context,
                                String filename) {
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audio525846_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a file of any age.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    /**
     * Returns the playlist only on the FRESH path, which also passes it to AudioService; otherwise
     * it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, or keeps LOADING
     * when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeOfPlaylist) {

        Playlist result = null;

        loader = new PlaylistLoader();

        if (loader != null) {
            try {

                // The time is taken before open, so a slow open does not add to the measured age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {

                    long age = now - loader.timestamp;

                    // With maxAge at DAY_IN_MILLIS (86,400,000) and a timestamp 90,000,000 ms old,
                    // age exceeds maxAge and the result is STALE; a timestamp in the future gives
                    // a negative age, which is also STALE when maxAge is positive.
                    if (maxAgeOfPlaylist <= 0L
                            || (age >= 0L
                            && age <= maxAgeOfPlaylist)) {

                        // FRESH is set only after read returns; an IOException from read skips it
                        // and ends as ERROR_LOADING.
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException ex) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {

                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist,
                                  String filename) {

        // An invalid request still sends an error broadcast, with the filename possibly null.
        if (   playlist == null
                || filename == null
                || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;

        }

        // now we can save the playlist

        setStatus(PlaylistStatus.SAVING);

        // Storing the wrapper in the field lets a cancel in onStartCommand reach this save.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            // SAVED is set before the broadcast, so a receiver that calls getStatus already sees
            // it.
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    // this method does not send any broadcasts
    // but only sets the status value
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences
                = getSharedPreferences("com.privator.med_abdelmutalib.Audio525846.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value is visible to getStatus as soon as
                // this returns.
                editor.commit();
            }
        }
    }


    private void sendSavedBroadcast(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Pass filename for load and save errors and playlistId for expand errors; either may be null
     * and is then left out.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // send status extra so the receiver knows what went wrong
        intent.putExtra(EXTRA_STATUS, status.name());

        // this extra is used only if sending a broadcast
        // after loading or saving
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        // this extra is used only if sending a broadcast
        // after expanding
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these intents only to receivers registered inside this
        // app's process.
        broadcaster = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * A loader is left running while status is SAVING; otherwise a loading or saving loader is
     * marked CANCELLED by setting its state directly, and a pending or running expander is
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel FileOperation
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isLoading()
                || loader.isSaving())) {

            loader.state = LoadState.CANCELLED;
        }

        // cancel expanding
        if (expander != null && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // handle a cancel request right away, while
    // onHandleIntent(Intent) may still be running
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;
                // cancel file operation in progress
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                this.stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent workIntent) {

        // IntentService can hand a null intent here, and it is ignored.
        if (workIntent == null) return;

        String action = workIntent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // Stored first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = workIntent.getStringExtra(EXTRA_FILENAME);

            // The one-day default applies only when the extra is absent; createLoadIntent always
            // sends 0.
            long maxAgeMillis = workIntent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (   filename == null
                    || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A cancel that lands after a successful read still ends here, after AudioService
            // already got the playlist in loadPlaylist, while currentPlaylist keeps its old value.
            if (cancelled
                    || (loader != null
                    && loader.isCancelled())
                    || (expander != null
                    && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }

            if (playlist != null) {

                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Updated before the broadcast goes out, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Reached when loadPlaylist returned null; EXTRA_STATUS names the reason it set, such
            // as STALE or NOT_FOUND.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);


        } else if (ACTION_EXPAND.equals(action)) {

            // Stored first, so isExpanding and isLoadingOrExpanding report true during the build.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;

            if (playlist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }

            String playlistId = playlist.id;

            Resources resources = null;
            Playlist expandedPlaylist = null;

            // source of track data to be expanded
            int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // Each id defaults to 0, which is not a valid resource id; getStringArray would then
            // throw Resources.NotFoundException, so callers must send all four.
            int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename
                    = workIntent.getStringExtra(EXTRA_FILENAME);

            boolean save = false;

            if (   !"".equals(filename)
                    && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

                save = true;
            }

            // A cancel before expansion starts leaves resources null, so no expander is built
            // here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
            } else if (playlist != null) {
                resources = getResources();
            }

            if (resources != null) {

                // The builder starts from the current playlist's id and title, and the lines below
                // copy its index, source and modes, so playback position and settings carry over.
                expander = new PlaylistBuilder(this, playlist.id,
                        playlist.title);

                if (expander != null) {

                    String[] files = resources
                            .getStringArray(filesResId);

                    String[] titles = resources
                            .getStringArray(titlesResId);

                    String[] descriptions = resources
                            .getStringArray(descriptionsResId);

                    String[] trackTypes = resources
                            .getStringArray(trackTypesResId);

                    expander.currentIndex = playlist.getCurrentIndex();
                    expander.source = playlist.source;
                    expander.shuffleMode = playlist.shuffleMode;
                    expander.repeatMode = playlist.repeatMode;

                    expandedPlaylist = expander
                            .addTracks(files, titles, descriptions, trackTypes).build();

                }
            }

            // do not broadcast expanding started
            // let the user know only about playlist expanded or not
            if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                // Already reported when the request was found cancelled.
                return;
            }
            // Covers a cancel that arrived while the tracks were being added or built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }

            // A null build result is reported as ERROR_EXPANDING with the old playlist id.
            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
                return;
            }


            // playlist has been successfully expanded
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService receives the expanded playlist, which currentPlaylist below is also
            // set to.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Any later ACTION_SAVE writes this expanded playlist.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            // option of saving expanded playlist immediately
            // is possible here
            if (save) {
                // On success, SAVED replaces EXPANDED as the stored status, and the saved
                // broadcast follows the expanded one.
                savePlaylist(expandedPlaylist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, and stores ERROR_SAVING first instead when the
            // playlist or filename is missing.
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever was last loaded, expanded or set; when nothing is set, the result is
            // ERROR_SAVING with an error broadcast.
            Playlist playlist = currentPlaylist;
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // cancellation handled elsewhere
            // in onStartCommand (Intent, int, int)

        }
    }
}
