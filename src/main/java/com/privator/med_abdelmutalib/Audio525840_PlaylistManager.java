/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread. Each step records a PlaylistStatus both in a field and in shared preferences, so the
 * static query helpers can read the state from any context. Results go out as local broadcasts.
 * The static currentPlaylist links the steps: a load or setCurrentPlaylist fills it, EXPAND reads
 * it and replaces it, and SAVE writes it out. A cancel request is handled on the main thread in
 * onStartCommand through volatile flags, and the worker checks those flags after each long step.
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

public class Audio525840_PlaylistManager extends IntentService {
	
    /**
     * Set during class initialisation by calling the static getActionPrefix, so ACTION_LOAD
     * becomes the prefix followed by "action.LOAD".
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.privator.med_abdelmutalib.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist. When the extra is missing,
     * ACTION_LOAD falls back to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Built from the same prefix as the actions, so broadcast action names share the
     * "com.privator.med_abdelmutalib.Audio525840.PlaylistManager." namespace.
     */
    public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return "com.privator.med_abdelmutalib." + "Audio525840" + ".PlaylistManager.";
    }
	
    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
     * on the main thread read them to cancel work.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist is still available after this service instance stops once its queue
     * is empty, and so the static accessors can reach it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcaster;
    /**
     * In-memory copy of the last persisted status. broadcastError and the not-loaded broadcast
     * send its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request. Nothing in this class clears it, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    private static final String PREFS_NAME = "com.privator.med_abdelmutalib.Audio525840.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
	public Audio525840_PlaylistManager() {
		super("Audio525840_PlaylistManager");
	}

    
    /**
     * Sets the max age to 0 so loadPlaylist reads the file whatever its timestamp. The caller
     * still has to start the service with this intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525840_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    /**
     * Returns a playlist only when the file opens without cancellation or failure and is young
     * enough. With a one-day limit of 86,400,000 ms and a file two days old, fileAge is
     * 172,800,000, so the status becomes STALE and null is returned. A timestamp in the future
     * gives a negative age and is also treated as STALE when a limit is set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before opening, so the age is measured from the moment the load started.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                // If the loader was cancelled without failing, no status is set here.
                // onHandleIntent sees the cancellation and records CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long fileAge = timeNow - playlistLoader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Reads the persisted status, so it works from any ContextWrapper even when no service
     * instance exists. Returns UNKNOWN when the key is absent. valueOf throws if the stored text
     * is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            String status = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
   
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * commit() writes synchronously, so readStatus reflects the new value as soon as this method
     * returns.
     */
    private void setStatus(PlaylistStatus val) {
    	this.status = val;
        saveStatus(STATUS_KEY, val);
    }

    /**
     * A null or empty filename fails immediately with ERROR_SAVING. Otherwise the playlist is
     * wrapped in a new loader that replaces playlistLoader, so onDestroy can see that loader while
     * it saves.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Receivers tell which file was written from the EXTRA_FILENAME extra.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Uses commit rather than apply, so the worker thread blocks until the value is stored.
     */
    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }
    /**
     * Always includes the current status name, so callers must set the failure status before
     * calling. The filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }
	
  	static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, which keeps the last value written, for example
     * EXPANDING, until another setStatus call changes it.
     */
    static boolean isExpanding(ContextWrapper context) {
         return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
	

	
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled. Every broadcast in onHandleIntent and the helper
        // methods depends on it.
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it when it
        // reaches the front of the queue.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, so a save in progress is not marked cancelled.
        // The expander is cancelled in any case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        
        super.onDestroy();
    }

	
    

@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, which is one day.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after the load returns. Any cancel, whether through the flag, the loader
                // or the expander, replaces whatever status the load set with CANCELLED_LOADING.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // already get the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set by loadPlaylist, for example STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else {
                // Reached when the filename is missing or empty. No load is attempted.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            setStatus(PlaylistStatus.EXPANDING);
            String filename = "";
            // EXPAND needs a playlist from an earlier load or setCurrentPlaylist. Without one it
            // ends with ERROR_EXPANDING and no playlist id.
            final Playlist currentPlaylist = getCurrentPlaylist();
            String currentPlayListId = null;
            if (currentPlaylist != null) {
                currentPlayListId = currentPlaylist.id;
                // Callers must supply all four array ids. The default 0 is not a valid resource
                // id, so getStringArray would throw.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // Saving is enabled only for a non-empty filename. A null filename passes this
                // check, and savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // A cancel that arrived before this point skips building. It is reported here, and
                // the dispatch below leaves it alone.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and title, copies its
                        // author, artwork, description and link, and then appends tracks from the
                        // four parallel string arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(this, currentPlaylist.id, currentPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.author = currentPlaylist.author;
                            builder.artwork = currentPlaylist.artwork;
                            builder.description = currentPlaylist.description;
                            builder.link = currentPlaylist.link;
                            expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Results are handled in this order: an early cancel, then a builder cancelled
                // during the build, then success, then any other failure.
                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                    // The early cancel has already been reported above.
                } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlayListId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified first. The expanded playlist then replaces
                    // currentPlaylist before the broadcast, so a later SAVE writes the expanded
                    // version.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio525840_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcaster.sendBroadcast(broadcast);
                    }
                    // Saving happens after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlayListId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist. If none is set, savePlaylist records ERROR_SAVING
            // and broadcasts an error.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)){
            // Cancelling is handled in onStartCommand
        }
    }
}

}
