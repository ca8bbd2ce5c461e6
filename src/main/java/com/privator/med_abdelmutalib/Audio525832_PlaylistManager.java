/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast. Progress is recorded as a PlaylistStatus that setStatus keeps both
 * in a field and in SharedPreferences, so the static is* helpers can check it without a service
 * instance. Load stores its result in the static currentPlaylist, and expand and save both read
 * that field, so a load must come before either of them. Cancel requests are caught in
 * onStartCommand, which runs on the main thread while the worker may be busy. A cancel sets a flag
 * and cancels any loader or builder that is in flight.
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

public class Audio525832_PlaylistManager extends IntentService
{
    private static final String PREFIX = "com.privator.med_abdelmutalib.Audio525832.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.privator.med_abdelmutalib.PlaylistManager.extra.";
    /**
     * getActionPrefix exposes PREFIX, so other components can match these actions and broadcasts
     * by their prefix.
     */
    private static final String ACTION_LOAD   = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE   = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME    = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS      = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a service instance and can be shared with the static accessors. Load
     * and expand both replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only a cancel request sets this. Load and expand check it before reporting.
     */
    private volatile boolean cancelled;

    /**
     * The status name is stored under this file and key, so readStatus can read the last state
     * from any ContextWrapper.
     */
    static final String PREFERENCES = "com.privator.med_abdelmutalib.Audio525832.PlaylistManager";
    static final String KEY_STATUS  = "STATUS";

    public Audio525832_PlaylistManager()
    {
        super("Audio525832_PlaylistManager");
    }

    /**
     * Without this extra, onHandleIntent would fall back to 86400000 ms (24 hours), so intents
     * built here always skip the age check.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio525832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        //A maximum age of 0 disables the age check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
     * status. A cancel without a failure falls through both branches and leaves the status at
     * LOADING. Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age exceeds the
     * limit, so the status becomes STALE and nothing is read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if(playlistIo == null) return playlist;
        try
        {
            final long now = System.currentTimeMillis();
            playlistIo.open(this, filename);
            if(!playlistIo.isCancelled() && !playlistIo.hasFailed())
            {
                final long loadedMillis = playlistIo.timestamp;
                final long ageMillis = now - loadedMillis;
                // A negative age means the stored timestamp is in the future, and that file is
                // also treated as stale.
                if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                {
                    //Playlist is too old, don't load it.
                    setStatus(PlaylistStatus.STALE); return playlist;
                }
                // The file is read only after the age check passes. AudioService is told about the
                // playlist before onHandleIntent broadcasts it.
                playlist = playlistIo.read(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            else if(playlistIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException e) {setStatus(PlaylistStatus.NOT_FOUND    );}
        catch(IOException          e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING );}
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
     * the stored name isn't a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
        {
            final String field = preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(field);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        Audio525832_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING before any I/O is
        // attempted.
        if(playlist == null || filename == null || "".equals(filename)) {setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); return;}
        setStatus(PlaylistStatus.SAVING);
        playlistIo = new Playlist.PlaylistLoader(playlist);
        if(playlistIo == null) return;
        try
        {
            playlistIo.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch(IOException e) {e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);}
    }

    /**
     * Every state change goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        // This must run before any broadcastError call, because broadcastError sends the field's
        // current name.
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String field, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null) return;
        final SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString(field, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns already
        // sees the new value.
        editor.commit();
    }

    /**
     * Receivers tell failures apart by the EXTRA_STATUS name. The filename and playlist id are
     * added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status rather than the instance field, so callers
     * without a reference to the service can use them.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and the service lifecycle calls onCreate
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // An in-progress load is marked cancelled, but not while the status is SAVING, so a save
        // in progress is left to finish.
        if((status != PlaylistStatus.SAVING) && (playlistIo != null) && (playlistIo.isLoading() || playlistIo.isSaving()))
            playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // A null intent returns at once and leaves the status unchanged.
        if(intent == null) return;
        final String action = intent.getAction();

        if(ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours. It applies only when the extra is absent.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename)) {setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); return;}
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after the load returns. It can come from the flag, from the
            // loader's state, or from the expander that the same cancel request stopped.
            if(cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else
            {
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new list.
                        Audio525832_PlaylistManager.currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
                else
                {
                    // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(newIntent);
                }
            }
        }

        else if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a snapshot of the static field, so a later change to it doesn't affect this
            // expansion.
            final Playlist baseListAsRead = currentPlaylist;
            Playlist expandedPlaylist = null;
            if(baseListAsRead == null) {setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return;}
            final String playlistId = baseListAsRead.id;
            // All four IDs must be supplied. 0 is not a valid resource ID, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename disables saving. A null filename passes this check but then fails
            // in savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if(cancelled)
            {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, baseListAsRead.id);
            }
            else
            {
                if(baseListAsRead == null) expandedPlaylist = null;
                else
                {
                    final Resources resources = getResources();
                    if(resources == null) expandedPlaylist = null;
                    else
                    {
                        //Expand the base playlist into a full one
                        playlistExpander = new Playlist.PlaylistBuilder(this, baseListAsRead.id, baseListAsRead.title);
                        if(playlistExpander == null) expandedPlaylist = null;
                        else
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);
                            // The base list's metadata is copied onto the builder before build, so
                            // the expanded list keeps it.
                            playlistExpander.description = baseListAsRead.description;
                            playlistExpander.artwork = baseListAsRead.artwork;
                            playlistExpander.author = baseListAsRead.author;
                            playlistExpander.category = baseListAsRead.category;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            if(status == PlaylistStatus.CANCELLED_EXPANDING)
            {
                // Already reported when the request was found cancelled.
            }
            else if(playlistExpander != null && playlistExpander.isCancelled())
            {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if(expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded list before currentPlaylist is replaced and
                // the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if(expandedPlaylist != null)
                {
                    final Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio525832_PlaylistManager.currentPlaylist = expandedPlaylist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(newIntent);
                }
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and ends as SAVED or ERROR_SAVING.
                if(saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);
            }
        }

        else if(ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever the last load or expand stored, and a null value is reported as
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        else if(ACTION_CANCEL.equals(action))
        {
            //Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Each start request arrives here on the main thread before super queues it for the worker. A
     * cancel therefore acts while another intent is still being processed. The cancel intent is
     * still passed to super, and onHandleIntent later reaches its empty branch for it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistIo != null) playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if(playlistExpander != null) playlistExpander.cancel();
                // stopSelf stops the service, which brings onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
