/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in a PlaylistStatus that
 * is both held in memory and written to private SharedPreferences, so the static getStatus and isX
 * helpers can read it from any Context, even after the service has stopped. The static current
 * playlist is set by a successful load or expand and is read by later expand and save requests.
 * Cancel requests are handled on the main thread through volatile flags and the live loader or
 * expander, which the worker checks once its work returns.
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
 * The no-argument constructor names the worker thread, which the system needs in order to create
 * the service from the manifest.
 */
public class Audio525827_PlaylistManager extends IntentService {
	/**
	 * Public broadcast actions that receivers can register for; the error broadcast below is
	 * private.
	 */
	public static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is also intercepted earlier
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.action.CANCEL";
	
	/**
	 * Carries EXTRA_STATUS and, when known, the file name or playlist id of the failed request.
	 */
	private static final String ACTION_ERROR_BROADCAST = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.privator.med_abdelmutalib.Audio525827.PlaylistManager";
	
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	
	/**
	 * Shared by every service instance in the process. It is written by setCurrentPlaylist and by
	 * the loaded and expanded broadcasts, and read by the expand and save requests.
	 */
	private static Playlist currentPlaylist; 
    
	private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy that the broadcasts read; getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio525827_PlaylistManager() {
		super("Audio525827_PlaylistManager");
	}

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio525827_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
        // age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Reads the value from preferences, so it reflects the last setStatus of any instance. A
     * stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences playlistManagerPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
    	if (playlistManagerPreferences != null && playlistManagerPreferences.contains(PLAYLIST_STATUS_KEY)) {
    		String value = playlistManagerPreferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(value);
    	}
		return status;
    }
    
    /**
     * Must run before any broadcast, because the broadcasts copy this field into EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	this.status = newStatus; 
    	saveStatus(PLAYLIST_STATUS_KEY, this.status);
    }
    
	private void saveStatus(String playlistStatusKey, PlaylistStatus status) {
    	SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);    		
    	if (settings != null) {
        	SharedPreferences.Editor settingsEditor = settings.edit();
        	if (settingsEditor != null) {
	    		settingsEditor.putString(playlistStatusKey, status.name());	    		
	    		// commit writes synchronously, so the status is on disk before the worker moves to
	    		// its next step.
	    		settingsEditor.commit();
        	}
    	}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio525827_PlaylistManager.currentPlaylist = currentPlaylist;
	}
		
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as loading, and isSaving below counts it as saving too. With status
     * EXPANDING, isExpanding, isLoading and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast method can use it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Runs on the main thread while onHandleIntent may be busy, so a cancel takes effect at once
     * instead of waiting in the queue. Once set, cancelled stays true for this instance, so later
     * queued load or expand requests in the same instance report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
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
            	stopSelf();
            }
        }
		// The cancel intent is still queued through super and later reaches onHandleIntent, whose
		// ACTION_CANCEL branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onDestroy() {
        // An in-progress load is cancelled here, but a loader used for saving is left alone while
        // the status is SAVING, so the file write can finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();         
    }
    
	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty name skips loading and reports ERROR_LOADING, with the name left
                // out of the broadcast when it is null.
                if (fileName != null && !"".equals(fileName)) {
	                Playlist playlist = loadPlaylist(fileName, maxAge);
	                // Checked after the load returns, so a cancellation overrides a playlist that
	                // was read anyway.
	                if (cancelled || (loader != null && loader.isCancelled()) || 
	                		(expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                } else if (playlist != null) {
	                	broadcastPlaylistLoaded(fileName, playlist);
	                } else {
	                	// The broadcast carries whatever status loadPlaylist left, such as STALE,
	                	// NOT_FOUND or ERROR_LOADING.
	                	broadcastPlaylistNotLoaded(fileName);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);                	
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion extends the playlist from an earlier load or expand. Without one, the
                // request fails with ERROR_EXPANDING and no ids.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
	                final String currentPlaylistId = currentPlaylist.id;
	                // A missing extra leaves 0, which getStringArray cannot resolve, so it throws
	                // Resources.NotFoundException.
	                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	                // Only an empty name disables saving here; a null name with the flag set still
	                // goes on to savePlaylist, which then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                if (cancelled) {
	                	playlist = null;
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylistId);
	                } else if (currentPlaylist != null) {
	                	Resources resources = this.getResources();
	                	if (resources != null) {
	                		// Held in the field so that a cancel or onDestroy can stop it while it
	                		// builds. The current playlist's metadata is copied onto it before the
	                		// tracks are added.
	                		expander = new Playlist.PlaylistBuilder(this, currentPlaylist.id, currentPlaylist.title);
	                		if (expander != null) {
	                			String[] files = resources.getStringArray(fileResId);
	                			String[] titles = resources.getStringArray(titleResId);
	                			String[] descriptions = resources.getStringArray(descResId);
	                			String[] trackTypes = resources.getStringArray(trackTypeResId);
	                			expander.author = currentPlaylist.author;
	                			expander.source = currentPlaylist.source;
	                			expander.ownerClassName = currentPlaylist.ownerClassName;
	                			expander.category = currentPlaylist.category;
	                			// The four arrays are passed to addTracks in file, title,
	                			// description, track-type order.
	                			playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
	                }
	                if (status == PlaylistStatus.CANCELLED_EXPANDING) {
	                	// Already reported when the request was found cancelled.
	                } else if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylistId);
	                } else if (playlist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(playlist);				
	            	    broadcastPlaylistExpanded(playlist);
	                    if (saveAfterExpanding) {
		                    savePlaylist(playlist, fileName);
	                    }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, currentPlaylistId);
	                }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing file name becomes ERROR_SAVING inside
                // savePlaylist.
                Playlist currentPlaylist = getCurrentPlaylist();
                final String m3uFileName = intent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(currentPlaylist, m3uFileName);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
	}

    private void broadcastError(String lastAttemptedFilename, String lastAttemptedPlaylistId) {
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (lastAttemptedFilename != null) {
        	intent.putExtra(EXTRA_FILENAME, lastAttemptedFilename);
        }
        if (lastAttemptedPlaylistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, lastAttemptedPlaylistId);
        }
    	broadcaster.sendBroadcast(intent);
    }    

    private void broadcastPlaylistNotLoaded(String lastAttemptedFilename) {
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (lastAttemptedFilename != null) {
        	intent.putExtra(EXTRA_FILENAME, lastAttemptedFilename);
        }
    	broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Also makes the loaded playlist current, so later expand and save requests act on it. Unlike
     * the other broadcasts, it carries no EXTRA_STATUS.
     */
    private void broadcastPlaylistLoaded(String lastAttemptedFilename, Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_FILENAME, lastAttemptedFilename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
    	if (playlist != null) {
	        final Intent intent = new Intent();
	        intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcaster.sendBroadcast(intent);
    	}
    }

    private void broadcastPlaylistSaved(String lastAttemptedFilename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, lastAttemptedFilename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Replaces the loader field so that a cancel can reach this load. The clock is read before
     * open, so the age is measured from when the request started.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	    	try {
	    		final long currentTime = System.currentTimeMillis();
            	loader.open(this, fileName);
	            if (!loader.isCancelled() && !loader.hasFailed()) {
	            	final long ageMilliSecs = currentTime - loader.timestamp;
	            	// Example: with maxAge 86400000 and a timestamp 25 hours old, the age is
	            	// 90000000, which is greater than maxAge, so the status is STALE and null is
	            	// returned unread. A timestamp in the future gives a negative age and is also
	            	// treated as stale.
	            	if (maxAge > 0L && (ageMilliSecs < 0 || ageMilliSecs > maxAge)) {
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
		            	playlist = loader.read(this);
		            	setStatus(PlaylistStatus.FRESH);
	            		AudioService.onPlaylistLoaded(playlist);
	            	}
	            } else if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	        } catch (FileNotFoundException fileNotFound) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
        return playlist;
    }

    /**
     * Rejects input before touching the loader. On success, SAVED is set before the saved
     * broadcast, which carries only the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(fileName, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
    		// The loader is stored in the field so that onDestroy sees it. Because the status is
    		// SAVING at that point, onDestroy leaves this loader running.
    		loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
            	try {
                	loader.save(this, fileName);
                	setStatus(PlaylistStatus.SAVED);
            	    broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_SAVING);
		        	broadcastError(fileName, null);                	
				}
            }
        }
	}

    /**
     * Returns the prefix that every ACTION_ constant starts with. The EXTRA_ keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
    	return "com.privator.med_abdelmutalib.Audio525827.PlaylistManager.";
    }
	
}
