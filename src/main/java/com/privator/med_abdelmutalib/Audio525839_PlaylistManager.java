/*
 * Runs playlist load, expand and save requests one at a time on a worker thread. Each outcome is
 * reported by local broadcast and by a status kept both in a field and in shared preferences,
 * where static helpers read it. A load reads a stored playlist if it is recent enough and makes it
 * the shared current playlist. An expand rebuilds that playlist with tracks from string-array
 * resources and may then save it, and a save writes it to a file. Cancel requests are acted on in
 * onStartCommand, before queuing, by flagging the active loader or builder.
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

public class Audio525839_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.privator.med_abdelmutalib."+
									"Audio525839.PlaylistManager.";
    private static final String EXTRA_PREFIX =
			"com.privator.med_abdelmutalib.PlaylistManager.";
    private static final String PREFS_NAME =
			"com.privator.med_abdelmutalib.Audio525839.PlaylistManager";
    private static final String ACTION_LOAD =ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE =ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND =ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL =ACTION_PREFIX+"action.CANCEL";

    /**
     * Holds the latest status for this instance; setStatus also persists it, and broadcasts read
     * it, so each broadcast reports whatever status was set just before it.
     */
    private volatile PlaylistStatus status =PlaylistStatus.UNKNOWN;
    /**
     * Static so the loaded or expanded playlist outlives this service instance and is the input
     * for later expand and save requests.
     */
    private static Playlist currentPlaylist;
    
    /**
     * 24 hours in milliseconds: 1000*60*60*24 = 86,400,000, which fits in an int before widening;
     * used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =1000*60*60*24;
    private static final String EXTRA_MAX_AGE_MILLISECS =EXTRA_PREFIX+
			"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =EXTRA_PREFIX+
			"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =EXTRA_PREFIX+
			"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =EXTRA_PREFIX+
			"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =EXTRA_PREFIX+
			"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_STATUS =EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =EXTRA_PREFIX+
			"extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =EXTRA_PREFIX+
			"extra.SAVE_AFTER_EXPANDING";

    /**
     * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    
    private static final String ACTION_BROADCAST_PREFIX =ACTION_PREFIX+
								"broadcast.";
    private static final String ACTION_BROADCAST_ERROR =ACTION_BROADCAST_PREFIX+
								"ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
						ACTION_BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
						ACTION_BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
						ACTION_BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
						ACTION_BROADCAST_PREFIX+"PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;
    
    
    
    public Audio525839_PlaylistManager() {
		super("Audio525839_PlaylistManager");
    }

    

    /**
     * Puts a max age of 0 in the intent, which switches off the staleness check, so loads started
     * this way accept a playlist of any age.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent =new Intent(ACTION_LOAD, null, ctx,
							Audio525839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }
    
    /**
     * Returns the read playlist, or null with the reason left in status: STALE, NOT_FOUND or
     * ERROR_LOADING. When the loader ends cancelled without failing, status stays LOADING and the
     * caller's cancellation check reports it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist =null;
		
		loader =new Playlist.PlaylistLoader();
		if(null != loader) {
		try {
			long now =System.currentTimeMillis();
			loader.open(this, fileName);
			if(!loader.isCancelled() && !loader.hasFailed()) {
			long age =now-loader.timestamp;
			// a maxAge of 0 disables the age check
			if(0 < maxAge && (0 > age || maxAge < age)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist =loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			}
			else if(loader.hasFailed()) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		}
		
		return playlist;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }



    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save; all three read the persisted status, so they need only a context, not a running
     * service.
     */
    static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
    }



    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
	return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
    }



    static boolean isExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
		super.onCreate();
		broadcastManager =LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// another intent is still being handled on the worker.
		if(null != intent) {
		String action =intent.getAction();
		if(ACTION_CANCEL.equals(action)) {
			cancelled =true;
			if(null != loader) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(null != expander) {
			expander.cancel();
			}
			stopSelf();
		}
		}

		return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// While status is SAVING the loader is left to finish; otherwise a loader still loading or
		// saving is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
		if(null != loader) {
		if(loader.isLoading() || loader.isSaving()) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		}
		}
		
		if(null != expander) {
		if(expander.isPending() || expander.isRunning()) {
			expander.cancel();
		}
		}
	
		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
		if (null != intent) {
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);

    		String fileName =
				intent.getStringExtra(EXTRA_FILENAME);
    		// A load intent without this extra falls back to the 24-hour limit; createLoadIntent
    		// always sets 0.
    		long maxAge =
				intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						    DEFAULT_MAX_AGE_MILLISECS);
    		if (null != fileName && !"".equals(fileName)) {
    		Playlist playlist =loadPlaylist(fileName, maxAge);

    		// Cancellation is checked before the result, so a playlist that was fully read is
    		// still discarded if a cancel arrived meanwhile.
    		if(cancelled ||
    			(null != loader && loader.isCancelled()) ||
    			(null != expander && expander.isCancelled())) {
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(fileName, null);
    		}
    		else if (null != playlist) {
    	    	if(null != playlist) {
    	    		Intent broadcast =new Intent();
    		    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	    	    	currentPlaylist =playlist;
    			broadcast.putExtra(EXTRA_FILENAME, fileName);
    			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			broadcastManager.sendBroadcast(broadcast);
    	    	}
    		}
    		else {
    			Intent broadcast =new Intent();
    	    	broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
    			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcast.putExtra(EXTRA_STATUS, status.name());
    			broadcast.putExtra(EXTRA_FILENAME, fileName);
    			broadcastManager.sendBroadcast(broadcast);
    		}
    		} // if (null != fileName && !"".equals(fileName))
    		else {
    			// A null or empty file name skips the loader and is reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(fileName, null);
    		}
		} // if (ACTION_LOAD.equals(action))

		else if (ACTION_EXPAND.equals(action)) {
    		setStatus(PlaylistStatus.EXPANDING);
    		if(null != currentPlaylist) {
    		Playlist playlist =null;
    		String playlistId =currentPlaylist.id;

    		int filesResId =intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descrResId =
				intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId =
				intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String fileName =intent.getStringExtra(EXTRA_FILENAME);
    		// A null file name passes this test; savePlaylist then rejects it and reports
    		// ERROR_SAVING after the expand has succeeded.
    		boolean saveAfterExpanding =
				!"".equals(fileName) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

    		// A cancel received before this request started short-circuits it, and the status set
    		// here keeps the outcome checks below from reporting it a second time.
    		if(cancelled) {
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		broadcastError(null, currentPlaylist.id);
    		}
    		else if(null != currentPlaylist) {
    		Resources resources =getResources();
    		if (resources != null) {
    			// The builder starts from the current playlist's id and title and copies its
    			// description, category, author and artwork, so the expanded playlist keeps that
    			// metadata, with tracks added from the four resource arrays.
    			expander =
				new Playlist.PlaylistBuilder(this, currentPlaylist.id,
								currentPlaylist.title);
    			if(null != expander) {
    		    String[] trackFiles =
				resources.getStringArray(filesResId);
    		    String[] trackTitles = resources
				.getStringArray(titlesResId);
    		    String[] trackDescriptions =
				resources.getStringArray(descrResId);
    		    String[] trackTypes =
				resources.getStringArray(trackTypesResId);
    		    expander.description =
    				currentPlaylist.description;
    		    expander.category =
    				currentPlaylist.category;
    		    expander.author =
    				currentPlaylist.author;
    		    expander.artwork =
    				currentPlaylist.artwork;
    		    playlist =expander.addTracks(trackFiles, trackTitles,
    				  trackDescriptions, trackTypes)
    				.build();
    			}
    		}
    		}
    		if(status == PlaylistStatus.CANCELLED_EXPANDING) {
    			// Already reported when the request was found cancelled.
    		}
    		else if(null != expander && expander.isCancelled()) {
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    		else if(null != playlist) {
    			setStatus(PlaylistStatus.EXPANDED);
    			
				// This is passed the newly built playlist; currentPlaylist is replaced only in the
				// broadcast step below.
				AudioService.onPlaylistExpanded(playlist);

    	if(null != playlist) {
    		Intent broadcast =new Intent();
    	    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			currentPlaylist =playlist;
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcast);
    	}

    			// Saves the new playlist, not the previous current one; a save failure is reported
    			// separately, after the expanded broadcast.
    			if(saveAfterExpanding) {
    				savePlaylist(playlist, fileName);
    			}
    		}
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    		}
    		} // if(null != currentPlaylist)
    		else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    		}
		} // if (ACTION_EXPAND.equals(action))
		else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);

    		String fileName =
				intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentPlaylist, fileName);
		} // end if (ACTION_SAVE.equals(action))
		else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
		} // if(null != intent)
    }

    /**
     * Reports SAVED and a saved broadcast only when the loader's save returns normally; a null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING with the
     * file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if(null != playlist) {
		if(null != fileName && !"".equals(fileName)) {
		setStatus(PlaylistStatus.SAVING);
		loader =new Playlist.PlaylistLoader(playlist);
		if(null != loader) {
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist =playlist;
    }

    private void broadcastError(String fileName, String playlistId) {
		Intent intent =new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read at send time, so every caller sets the failure status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != fileName) {
		intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(null != playlistId) {
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
		Intent intent =new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously, so a getStatus
     * call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
		this.status =status;
		saveStatus("STATUS", status);
    }

    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs =
				ctx.getSharedPreferences(PREFS_NAME, 0);
		if(null != prefs) {
		if(prefs.contains("STATUS")) {
    		// valueOf needs the stored text to be a constant name, which saveStatus ensures by
    		// storing status.name(); with no stored key the result is UNKNOWN.
    		status = PlaylistStatus.valueOf(prefs.getString(
    			"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		}
		
		return status;
    }

    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =getSharedPreferences(PREFS_NAME, 0);
		if(null != prefs) {
		SharedPreferences.Editor prefsEditor =prefs.edit();
		if(null != prefsEditor) {
    		prefsEditor.putString(key, status.name());
    		prefsEditor.commit();
		}
		}
    }
}
