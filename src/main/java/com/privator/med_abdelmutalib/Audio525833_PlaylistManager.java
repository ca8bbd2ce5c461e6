package com.privator.med_abdelmutalib;

import static com.privator.med_abdelmutalib.PlaylistStatus.*;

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
 * Runs each LOAD, EXPAND and SAVE intent in turn on one worker thread; CANCEL is acted on in
 * onStartCommand, on the main thread, so it can reach work already running.
 */
public class Audio525833_PlaylistManager extends IntentService {

	// -------------------------------------------------------------------
	// Constants (a.k.a. static final variables)
	// -------------------------------------------------------------------
	static final String ACTION_PREFIX =
			"com.privator.med_abdelmutalib.Audio525833.PlaylistManager.";
	static final String EXTRA_PREFIX =
			"com.privator.med_abdelmutalib.PlaylistManager.";
	/**
	 * The action prefix without its trailing dot, used as the preferences file name, so readStatus
	 * and writeStatus always open the same file.
	 */
	static final String PREFS_NAME = ACTION_PREFIX.substring(0,
			ACTION_PREFIX.length() - 1);


	// sends the broadcasts of this service
	private LocalBroadcastManager broadcastManager;

	// class variables
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces and uses these fields.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set once by CANCEL and never cleared here, so later intents handled by the same instance
	 * also take the cancelled branches.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; it also goes into the STATUS extra of PLAYLIST_NOT_LOADED
	 * and ERROR broadcasts.
	 */
	private volatile PlaylistStatus status = UNKNOWN;


	// -------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------

	public Audio525833_PlaylistManager() {
		// The name labels the worker thread.
		super("Audio525833_PlaylistManager");
	}


	// -------------------------------------------------------------------
	// Static methods
	// -------------------------------------------------------------------

	/**
	 * Static helper method that builds the Intent for the LOAD action of
	 * this IntentService.
	 *
	 * @param context			A context from which to send the LOAD action
	 * @param filename	The file name of the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {

		// Explicit intent: the component is set to this class, so only this service receives it.
		Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD",
				null, context, Audio525833_PlaylistManager.class);

		// Pass parameters as "extras".
		loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

		// Pass 0 so that the saved file never counts as stale.
		loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", (long) 0);

		return loadIntent;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	// Shared static Playlist, set when a playlist is loaded or expanded.
	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}


	/**
	 * The static field is shared by every instance and thread, and each LOAD or EXPAND that
	 * succeeds replaces it.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		sharedPlaylist = pl;
	}


	/**
	 * Use {@link #readStatus}, but convert the returned status into a
	 * {@code boolean}.
	 *
	 * @param context	The context managing the preferences even if
	 *            this IntentService isn't yet active.
	 *
	 * @return {@code true} if the {@code Status} returned by
	 *            {@link #readStatus readStatus} is {@code EXPANDING},
	 *            {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == EXPANDING);
	}


	/**
	 * Reads the persisted value, so it answers even when no instance of the service exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == LOADING || status == EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}


	/**
	 * Read the status as persisted by {@link #writeStatus writeStatus()}.
	 *
	 * @param context	The context managing the preferences even if
	 *            this IntentService isn't yet active.
	 *
	 * @return The persisted {@code Status} of this {@code PlaylistManager}
	 *            or {@code UNKNOWN} if no persisted status is found.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// Stays UNKNOWN when the key has never been written.
		PlaylistStatus status = UNKNOWN;

		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that no PlaylistStatus
			// constant has, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}


	// -------------------------------------------------------------------
	// Lifecycle Methods
	// -------------------------------------------------------------------
	/*
	 * These override Service.onCreate and Service.onDestroy
	 * (non-Javadoc)
	 * @see Service#onCreate
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so the broadcast helpers can use it without a null
		// check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/*
	 * This overrides Service.onDestroy and stops any load or expansion
	 * still in progress.
	 * @see Service#onDestroy
	 */
	@Override
	public void onDestroy() {

		// If we're still loading the playlist, abort it.
		if (status != SAVING) {
			// A running save is left to finish when the service is destroyed, so the file is not
			// cut off halfway.
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// If we're still expanding the playlist, abort that.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	// -------------------------------------------------------------------
	// Public API methods
	// -------------------------------------------------------------------
	/*
	 * These override IntentService.onHandleIntent and onStartCommand
	 * (non-Javadoc)
	 * @see IntentService#onHandleIntent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// If we have no Intent, there's nothing to do.
		if (intent == null) {
			return;
		}

		// A null or unknown action matches no branch and is ignored.
		final String action = intent.getAction();


		// Dispatch it.
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {

			// ========== Load a Playlist from a text file ==========

			setStatus(LOADING);
			String filename =
					intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

			// A saved file older than this number of milliseconds counts as
			// stale and is not loaded (default: one day).
			long maxAgeMillis =
					intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
							86400000L);

			// A missing or empty file name skips loading and is reported as ERROR_LOADING.
			if (filename != null && !"".equals(filename)) {

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation outranks the load result: even a loaded playlist is dropped and
				// reported as CANCELLED_LOADING.
				if (cancelled ||
						(fileLoader != null && fileLoader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {

					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);

				} else if (playlist == null) {

					// We were unable to retrieve a playlist, so inform the
					// caller of the fact.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS",
							status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);

				} else if (playlist != null) {

					// Inform the UI that the playlist has been loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX
							+ "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist
					// sees the new playlist.
					sharedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME",
							filename);
					broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
			}

		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {

			// ========== Expand an existing Playlist's default items ==========

			setStatus(EXPANDING);
			// Copied to a local once, so a change to the static field during expansion does not
			// switch the template.
			Playlist template = sharedPlaylist;
			if (template != null) {
				String playlistId = template.id;

				Playlist playlist = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				// Get the resId's for the item collections we can add
				int filesResId  = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

				filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null file name passes this test, but savePlaylist rejects it with
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {

					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, template.id);

				} else if (template != null) {

					Resources res = getResources();

					if (res != null) {

						expander = new Playlist.PlaylistBuilder(this, template.id, template.title);
						String[] files = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;

						if (expander != null) {

							// Read the item collections from the resources.
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);

							// Config info from original to the about-to-be-expanded copy
							expander.shuffleMode =  template.shuffleMode;
							expander.repeatMode =  template.repeatMode;
							expander.source =  template.source;
							expander.ownerClassName =  template.ownerClassName;

							// Now expand the items from the resource arrays.
							playlist = expander.
									addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after building, so a cancel that arrives during addTracks wins over the
				// result.
				if (status == CANCELLED_EXPANDING) {
					// Already reported when the request was found cancelled.
				} else if ((expander != null) && expander.isCancelled()) {

					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				} else if (playlist != null) {

					setStatus(EXPANDED);
					// Receives the new expanded playlist.
					AudioService.onPlaylistExpanded(playlist);

					// Inform the UI that the playlist has been expanded
					if (playlist != null) {

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the template as the shared playlist.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// If the caller wants us to save the expanded playlist, then do
					// it here (Note: the save-specific status messages will be sent)
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so receivers get EXPANDED first and
						// then SAVED or ERROR.
						savePlaylist(playlist, filename);
					}

				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else {
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}

		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {

			// ========== Save current Playlist content to a text file ==========

			setStatus(SAVING);
			// Saves whatever playlist is shared at this moment; if there is none, ERROR_SAVING is
			// broadcast.
			savePlaylist(sharedPlaylist,
					intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));

		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {

			// Cancelling is handled in onStartCommand().
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// If we have an Intent and it's an action to abort the loading or
		// expanding of a Playlist, do that here.
		if (intent != null &&
				(ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {

			// Sets flags only; loads and expansions see the cancel the next time they check it.
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();

		}

		// Passes the intent on, so CANCEL is also queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}


	// -------------------------------------------------------------------
	// Private methods
	// -------------------------------------------------------------------

	/**
	 * Load a Playlist from a file, unless the saved copy is older than
	 * {@code maxAgeMillis}.
	 *
	 * @param streamId	The name of the playlist file
	 * @param maxAgeMillis	A {@code long} indicating the number of
	 *            milliseconds of age after which the saved playlist is
	 *            stale; {@code 0} or less means it never is
	 *
	 * @return	The {@code Playlist} retrieved or {@code null} if no
	 *            {@code Playlist} was able to be loaded
	 */
	private Playlist loadPlaylist(String streamId, long maxAgeMillis) {

		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) {
			return null;
		}

		try {

			// The time is taken before opening the file, so the time spent opening does not count
			// toward the file's age.
			long now = System.currentTimeMillis();
			fileLoader.open(this, streamId);

			if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

				// If the saved playlist is stale, don't load it.  Otherwise,
				// retrieve the saved playlist.
				long millisSinceLastWrite = now - fileLoader.timestamp;
				long maxSafeAgeMillis = maxAgeMillis;

				// 0 or less means never stale. A negative age, for a file modified in the future,
				// counts as stale. Example: maxAge 86400000 and age 90000000 gives STALE.
				if (maxSafeAgeMillis <= 0 ||
						((millisSinceLastWrite >= 0) &&
								(millisSinceLastWrite <= maxSafeAgeMillis))) {
					// If not stale, retrieve the saved playlist.
					playlist = fileLoader.read(this);
					setStatus(FRESH);
					// Notified before the caller broadcasts the result.
					AudioService.onPlaylistLoaded(playlist);

				} else {
					setStatus(STALE);
				}
			} else if (fileLoader.hasFailed()) {
				setStatus(ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, not as ERROR_LOADING, and null is returned.
			setStatus(NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}

		return playlist;
	}


	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);
		// The field is replaced, so a CANCEL or onDestroy that comes later acts on this writer.
		fileLoader = new Playlist.PlaylistLoader(playlist);
		if (fileLoader == null) {
			return;
		}

		try {

			fileLoader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);

		}
	}

	/**
	 * Store the current status of this {@code PlaylistManager} so it may be
	 * read by {@link #readStatus} even while this service isn't running.
	 *
	 * @param status	The {@code Status} of this {@code PlaylistManager}
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		// The status is persisted with commit, which blocks until written, so readStatus in
		// another component sees it right away.
		writeStatus("STATUS", status);

	}

	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX
				+ "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void broadcastError(String filename, String playlistId) {

		// Inform the receivers that an operation failed or was cancelled.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra always comes from the current status field, so setStatus must run
		// before this is called.
		broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void writeStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this method runs on the worker thread when called
				// from onHandleIntent.
				editor.commit();
			}
		}
	}


}
