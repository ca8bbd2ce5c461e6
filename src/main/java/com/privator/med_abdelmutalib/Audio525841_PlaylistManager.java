/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, chosen by the action of
 * each incoming intent. onHandleIntent dispatches on the action: loading goes through loadPlaylist
 * and a Playlist.PlaylistLoader, expanding builds a playlist with a Playlist.PlaylistBuilder from
 * four string-array resources, and saving goes through savePlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so static helpers such
 * as getStatus can report progress to other components. Results go out as local broadcasts, and
 * the loaded or expanded playlist is kept in a static field shared by all instances. A cancel
 * intent is acted on in onStartCommand on the calling thread, before it reaches the worker queue,
 * by flagging the current loader and builder.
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

public class Audio525841_PlaylistManager extends IntentService {

	private static final String ACTION_SEPARATOR = ".";
	/**
	 * Ends with the separator; getStatus and saveStatus drop its last character to get the
	 * preference file name, so the file is named by the prefix without the trailing ".".
	 */
	private static final String PREFIX_ACTION = "com.privator.med_abdelmutalib.Audio525841.PlaylistManager" + ACTION_SEPARATOR;
	private static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
	/**
	 * Extra keys use their own prefix rather than PREFIX_ACTION, so senders and receivers must use
	 * these constants instead of deriving keys from the action prefix.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Same text as PREFIX_ACTION without the separator; each broadcast action appends
	 * ".broadcast." and its name.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "com.privator.med_abdelmutalib.Audio525841.PlaylistManager";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";

	/**
	 * Static, so it is shared by every instance and outlives any single service instance. It is
	 * written after a successful load or expand and by setCurrentPlaylist, and it is read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; it mirrors the value persisted by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and each save, so onStartCommand and onDestroy cancel whichever loader
	 * is current by setting its state.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it, so later loads and
	 * expands handled by the same instance report cancellation.
	 */
	private volatile boolean cancelled;
    
	public Audio525841_PlaylistManager() {
		super("Audio525841_PlaylistManager");
	}

	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts go through this manager, so they depend on onCreate having run first.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not flagged, so a save in progress is left to finish; loads
		// and other loader work are marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if (playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving())) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an {@code Intent} which, when handled by {@code onHandleIntent}, will cause a new
	 * {@code Playlist} instance to be loaded in the background. The following extras are
	 * supplied:
	 * <ul>
	 *   <li>
	 *     Key: EXTRA_FILENAME Type: {@code String} The filename of the playlist file.
	 *   </li>
	 *   <li>
	 *     Key: EXTRA_MAX_AGE_MILLISECS Type: {@code long} The maximum duration since the last write
	 *     to the file which is allowed. If the last write is longer ago than this value the status
	 *     becomes STALE and the {@code BROADCAST_ACTION_PLAYLIST_NOT_LOADED} broadcast is sent. If
	 *     the maximum age is 0 milliseconds, then no check for stale playlist will occur.
	 *   </li>
	 * </ul>
	 * 
	 * @param context - The {@code Context} to load within. 
	 * @param filename - The name of the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		// Explicit intent aimed at this service, carrying ACTION_LOAD and no data URI.
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audio525841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
		// onHandleIntent applies only to load intents that lack this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when opening was cancelled;
	 * every case except cancellation sets a matching status, leaving LOADING for the caller's
	 * cancellation check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
	    playlistIo = new Playlist.PlaylistLoader();
		if (playlistIo != null) {
			try {
				// Taken before open so the time spent opening does not count toward the file's
				// age.
				long dateNow = System.currentTimeMillis();
		        playlistIo.open(Audio525841_PlaylistManager.this, filename);
		        if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
			        // A negative diff means the stored timestamp is in the future, which is also
			        // treated as stale. Example: with maxAge 86,400,000 and a file written
			        // 90,000,000 ms ago, diff exceeds maxAge, status becomes STALE and null is
			        // returned.
			        long diff = dateNow - playlistIo.timestamp;
			        if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
			        	setStatus(PlaylistStatus.STALE);
			        	return playlist;
			        }
					playlist = playlistIo.read(Audio525841_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent updates currentPlaylist and sends
					// the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
		        } else if (playlistIo.hasFailed()) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status and returns UNKNOWN when none is stored; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = 
			contextWrapper.getSharedPreferences(
					PREFIX_ACTION.substring(0, PREFIX_ACTION.length() - 1), 
					Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				status = 
					PlaylistStatus.valueOf(
							sharedPreferences.getString(
									"STATUS", 
									PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Includes the trailing separator.
	 */
	public static String getActionPrefix() {
		return PREFIX_ACTION;
	}

	/**
	 * Lets other components set the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist  = playlist;
	}
	
	/**
	 * Handles loading of new {@code Playlist} instances, expansion of the current {@code Playlist}
	 * with the tracks defined in string array resources, and saving of the current playlist. Once
	 * an operation is completed, one of the following local broadcasts is sent:
	 * <ul>
	 *   <li>
	 *     {@code BROADCAST_ACTION_PLAYLIST_LOADED} when a playlist is loaded.
	 *   </li>
	 *   <li>
	 *     {@code BROADCAST_ACTION_PLAYLIST_NOT_LOADED} when no playlist could be loaded.
	 *   </li>
	 *   <li>
	 *     {@code BROADCAST_ACTION_PLAYLIST_EXPANDED} when the current playlist is expanded.
	 *   </li>
	 *   <li>
	 *     {@code BROADCAST_ACTION_PLAYLIST_SAVED} when the current playlist is saved.
	 *   </li>
	 *   <li>
	 *     {@code BROADCAST_ACTION_ERROR} when an operation failed or was cancelled.
	 *   </li>
	 * </ul> 
	 */

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without any status change or broadcast.
		if (intent == null) 
			return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted before validation so isLoadingOrExpanding reports true while the request
			// runs.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 
					1000 * 60 * 60 * 24 * 1); // one day in milliseconds
			// A null or empty filename ends as ERROR_LOADING; with null, the error broadcast
			// carries no filename extra.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over the result: even a playlist that was read successfully is
			// discarded, and its FRESH status is overwritten with CANCELLED_LOADING.
			if (cancelled ||
				((playlistIo != null) && playlistIo.isCancelled()) || 
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) { 
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Snapshot of the shared static field, so a concurrent setCurrentPlaylist does not
			// change the playlist used mid-expand.
			Playlist playlist_in = currentPlaylist;
			if (playlist_in != null) {
				String playListId = playlist_in.id;
				// Each of the four ids must name a string-array resource; a missing extra yields
				// 0, which getStringArray cannot resolve.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);			
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean shouldSave = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_in.id);
				} else if (playlist_in != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before building so a cancel arriving during
						// addTracks or build can reach it; id, title and the metadata copied below
						// carry over from the current playlist.
						expander = new Playlist.PlaylistBuilder(this, playlist_in.id, playlist_in.title);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = playlist_in.author;
							expander.artwork = playlist_in.artwork;
							expander.link = playlist_in.link;
							expander.language = playlist_in.language;
							playlist = expander.addTracks(
									filenames, 
									titles, 
									descriptions, 
									trackTypes).build();
						}
					}
				}

				// The cancelled branch above already sent its error broadcast, so returning here
				// avoids a second one.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported when the request was found cancelled.
					return;
				}
				// A builder cancelled during the build discards its result even if build returned
				// a playlist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playListId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order on success: AudioService is notified, currentPlaylist is replaced and
					// EXPANDED is broadcast, then the optional save runs, which leaves the status
					// as SAVED or ERROR_SAVING rather than EXPANDED.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					if (shouldSave) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playListId);
				}
			} else {
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}

		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current; if none has been loaded, expanded or set,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		}
		
		// The cancel intent still reaches this queue after onStartCommand has acted on it, so
		// nothing remains to do here.
		if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistIo so onStartCommand can flag this save; onDestroy leaves it alone
			// while the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
			if (playlistIo == null)
				return;
			try {
				playlistIo.save(Audio525841_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the in-memory field first, then persists the same value for getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = 
			getSharedPreferences(
					PREFIX_ACTION.substring(0, PREFIX_ACTION.length() - 1), 
					Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) { 
				sharedPreferencesEditor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// value as soon as setStatus returns.
				sharedPreferencesEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be mid-operation, so the loader and builder
		// are flagged directly instead of waiting in the queue; stopSelf then asks the service to
		// stop, leading to onDestroy, which cancels again.
		if (intent != null &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistIo != null) {
				playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Based on the persisted status, so callers need only a ContextWrapper and no running
		// instance.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// True while a load or an expand recorded by setStatus has not yet moved to a later
		// status.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || 
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		// SAVING is also set by savePlaylist during an expand that saves afterwards, so this holds
		// through both phases of that request.
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || 
			   status == PlaylistStatus.EXPANDING;
	}
}
