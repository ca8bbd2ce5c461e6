/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread. It records each
 * phase as a PlaylistStatus in a private SharedPreferences file and reports each outcome through
 * app-local broadcasts. LOAD reads a file through Playlist.PlaylistLoader, checks the file's age
 * and makes the result the static current playlist. EXPAND rebuilds that current playlist with
 * Playlist.PlaylistBuilder from four string-array resources and can then save it. CANCEL is acted
 * on in onStartCommand, through volatile fields the worker checks, and static helpers let other
 * components read the stored status.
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

public class Audio525835_PlaylistManager extends IntentService {
    /**
     * Action names that onHandleIntent and onStartCommand compare against; createLoadIntent
     * repeats the LOAD value as a literal, so the two must stay equal.
     */
    private static final String ACTION_LOAD = "com.privator.med_abdelmutalib.Audio525835.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.privator.med_abdelmutalib.Audio525835.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.privator.med_abdelmutalib.Audio525835.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.privator.med_abdelmutalib.Audio525835.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a shorter prefix than the action names, so senders must use these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Same key that readStatus spells out literally as "STATUS".
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives each service instance; set by the loaded and expanded broadcasts and
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the last setStatus call; the broadcasts copy its name into their STATUS extra, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is read whatever its
     * timestamp; a LOAD intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) 
	{
        Intent intent = new Intent(
			"com.privator.med_abdelmutalib.Audio525835.PlaylistManager.action.LOAD", null, context, Audio525835_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Ends with a dot; storeStatus strips it to get the preferences name that readStatus uses.
     */
    public static String getPackagePrefix() {
        return "com.privator.med_abdelmutalib.Audio525835.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as expanding, loading and saving in these three checks.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise the stored enum name, written by
     * storeStatus, is mapped back through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = "com.privator.med_abdelmutalib.Audio525835.PlaylistManager";
        SharedPreferences prefs = context.getSharedPreferences(name, MODE_PRIVATE);
		
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
        return status;
    }

    /**
     * Replaced for each load, save or expand and read from the main thread by onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio525835_PlaylistManager() {
        super("Audio525835_PlaylistManager");
    }

    @Override
    public void onCreate() {        
		super.onCreate();
        // Must be set before any broadcast; onCreate runs before onHandleIntent receives any
        // intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Returns null unless the file opens, is not cancelled or failed, and is young enough; the
     * status it leaves tells callers why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                // Opening sets the loader's timestamp and may mark it cancelled or failed.
                fileStore.open(this, fileName);
				
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long dateModified = fileStore.timestamp;
                    long fileAgeInMilliseconds = now - dateModified;
                    // With a max age of 86400000 and a file modified 3600000 ms ago, the age is
                    // 3600000 and the file is read; a timestamp in the future gives a negative age
                    // and counts as too old whenever the max age is above 0.
                    boolean fileTooOld = maxAgeInMilliseconds > 0 && (fileAgeInMilliseconds < 0 || fileAgeInMilliseconds > maxAgeInMilliseconds);
				
                    if (fileTooOld) {
                        setStatus(PlaylistStatus.STALE);						
                    } else {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);		
					    // AudioService receives the playlist here, before onHandleIntent decides
					    // whether to report success or cancellation.
					    AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileStore.hasFailed()) {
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
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
			
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
				
                if (expander != null) {
                    expander.cancel();
                }
				
                stopSelf();
            }
        }
		
	    // A CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
	    return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is under way, so a running save is left
        // to finish.
        if (status != PlaylistStatus.SAVING && fileStore != null) {
            boolean unableToCancel = fileStore.isLoading() || fileStore.isSaving();
		
            if (unableToCancel) {
                fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
		
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }	
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) {
            final String action = intent.getAction();
			
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
                // A null or empty file name is rejected before any file access; broadcastError
                // then omits the file name extra when it is null.
                if (fileToLoad == null || "".equals(fileToLoad)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);	
                    broadcastError(fileToLoad, null);
                } else {
                    Playlist playlist = loadPlaylist(fileToLoad, maxAgeInMilliseconds);
					
                    // Cancellation wins over a result, even when a playlist was read and
                    // AudioService already holds it.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);					
                        broadcastError(fileToLoad, null);
                    } else if (playlist != null) {			
                        broadcastPlaylistLoaded(playlist, fileToLoad);
                    } else {
                        // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
                        // still LOADING) travels in the broadcast.
                        broadcastPlaylistNotLoaded(fileToLoad);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String fileName = "";
                String playlistId = null;
                Resources res;
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Kept outside the builder so the error broadcasts below can still name the
                    // original playlist.
                    playlistId = playlist.id;
                    // Each id must name a string-array resource; all four arrays are fed to
                    // addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    fileName = intent.getStringExtra(EXTRA_FILENAME);		
                    // A null file name passes this test, so a true flag then leads savePlaylist to
                    // report ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
                    // Reports the cancellation once and sets CANCELLED_EXPANDING, which the result
                    // block below checks to avoid a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
                        broadcastError(null, playlist.id);
                        playlist = null;
                    } else if (playlist != null && (res = getResources()) != null) {
                        // The builder starts from the old id and title, takes the old description,
                        // category, author and version, and build returns a new playlist.
                        expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.version = playlist.version;							
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
					
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // Already reported when the request was found cancelled.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {			
                        // AudioService is told first, then the broadcast makes the expanded
                        // playlist current, and only then is it saved if requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);					
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither file name nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);					
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);			
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);				
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

	/**
	 * Rejects a null playlist or a null or empty name, otherwise writes through a fresh loader and
	 * reports SAVED, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean badData = playlist == null || fileName == null || "".equals(fileName);
		
		if (badData) {
			setStatus(PlaylistStatus.ERROR_SAVING);						
			broadcastError(fileName, null);
            return;
		}
		
        setStatus(PlaylistStatus.SAVING);				
        // Replacing fileStore means onDestroy sees this saving loader, which it skips while the
        // status is SAVING.
        fileStore = new Playlist.PlaylistLoader(playlist);	
		
		if (fileStore == null) {
			return;
		}
		
		try {
			fileStore.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);				
			broadcastPlaylistSaved(fileName);
            return;			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
        setStatus(PlaylistStatus.ERROR_SAVING);				
		broadcastError(fileName, null);
	}	
	
    /**
     * Must be called before broadcastError or broadcastPlaylistNotLoaded, since both copy the
     * field into their STATUS extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);		
	}
	
    private void storeStatus(String key, PlaylistStatus value) {
        // Drops the trailing dot of the prefix, giving the same file name that readStatus opens.
        String name = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);		
        SharedPreferences sharedPreferences = getSharedPreferences(name, MODE_PRIVATE);		
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
			
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the worker waits until the status is stored.
                editor.commit();
            }
        }		
	}

    /**
     * Also makes the loaded playlist current, which later EXPAND and SAVE intents rely on.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        final String action = 
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
        final String categeory = "android.intent.category.DEFAULT";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(categeory);
		currentPlaylist = playlist;		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final String action = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        final String categeory = "android.intent.category.DEFAULT";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(categeory);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final String action = getPackagePrefix() +	"broadcast.PLAYLIST_EXPANDED";
        final String categeory = "android.intent.category.DEFAULT";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(categeory);
		// The expanded playlist replaces the one it was built from.
		currentPlaylist = playlist;			
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final String action = getPackagePrefix() +	"broadcast.PLAYLIST_SAVED";
        final String categeory = "android.intent.category.DEFAULT";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(categeory);
		intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }	
	
    /**
     * File name and playlist id are added only when present; the status extra is always sent.
     */
    private void broadcastError(String fileName, String playlistId) {
        final String action = getPackagePrefix() + "broadcast.ERROR";
        final String categeory = "android.intent.category.DEFAULT";
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(categeory);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
}
