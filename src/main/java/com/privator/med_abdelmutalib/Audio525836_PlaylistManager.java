/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each step as a status, both in a field and in private SharedPreferences, so other
 * components can poll it through the static readers. Results go out as local broadcasts. A loaded
 * or expanded playlist becomes the shared static currentPlaylist, which a later EXPAND uses as its
 * template and a SAVE writes out. A CANCEL intent is acted on in onStartCommand on the main
 * thread, so it can reach the loader or builder of a request that is already running.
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

public class Audio525836_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError copies it into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader is in use, for reading or for saving, so CANCEL and onDestroy can
	 * mark it cancelled while it works.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent on the main thread; the LOAD branch checks it after loading and the
	 * EXPAND branch checks it before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio525836_PlaylistManager() {
		super("Audio525836_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.";
	}

	// Accessors

	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.privator.med_abdelmutalib.Audio525836.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Status is stored by enum name; without a STATUS key the result stays UNKNOWN.
				storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return storedStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// The stored status is read once so both comparisons test the same value.
		PlaylistStatus storedStatus = getStoredStatus(cw);

		return (storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus storedStatus = getStoredStatus(cw);

		return (storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING);
	}

	// Mutators

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Create intents

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio525836_PlaylistManager.class);

		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);
		// A zero max age makes loadPlaylist accept a file of any age; an intent without this extra
		// would get the one-day default instead.
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// The cancel takes effect here, before super queues the intent, because onHandleIntent
			// would only see it after the running request ends.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other load or save is marked cancelled, and a
		// pending or running builder is cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				if ((filename != null) && !"".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins even when a playlist came back: the result is dropped and
					// an error with CANCELLED_LOADING is broadcast.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							Intent broadcastMessage = new Intent();

							broadcastMessage.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastMessage.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);
							broadcastMessage.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastMessage);
						}
					} else {
						// The STATUS extra carries what loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						Intent broadcastMessage = new Intent();

						broadcastMessage.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastMessage.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS", status.name());
						broadcastMessage.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(broadcastMessage);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion needs an existing playlist as its template; without one the error
				// broadcast carries neither filename nor id.
				Playlist templatePlaylist = getCurrentPlaylist();

				if (templatePlaylist != null) {
					String templatePlaylistId = templatePlaylist.id;

					int filesResId = intent.getIntExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs both a non-empty filename and the flag; a null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist;

					// A cancel seen here is reported at once, and the status check below keeps it
					// from being reported again.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						newPlaylist = null;

						broadcastError(null, templatePlaylistId);
					} else if (templatePlaylist != null) {
						Resources r = getResources();
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;

						if (r != null) {
							// The builder is kept in a field so CANCEL or onDestroy can cancel it
							// while addTracks and build run.
							expander = new Playlist.PlaylistBuilder(this, templatePlaylist.id, templatePlaylist.title);

							if (expander != null) {
								files = r.getStringArray(filesResId);
								titles = r.getStringArray(titlesResId);
								descriptions =  r.getStringArray(descriptionsResId);
								trackTypes =  r.getStringArray(trackTypesResId);

								// The expanded playlist keeps the template's shuffle mode, current
								// index, source and repeat mode.
								expander.shuffleMode = templatePlaylist.shuffleMode;
								expander.currentIndex = templatePlaylist.getCurrentIndex();
								expander.source = templatePlaylist.source;
								expander.repeatMode = templatePlaylist.repeatMode;

								newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					} else{
						newPlaylist = null;
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported when the request was found cancelled.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, templatePlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notified before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent broadcastMessage = new Intent();

							broadcastMessage.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = newPlaylist;
							broadcastMessage.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);

							broadcastManager.sendBroadcast(broadcastMessage);
						}

						// The save runs in this same request, so the status goes EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING, after the EXPANDED broadcast.
						if (saveAfter) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, templatePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The start time is taken before opening, so the file's age is measured from when
				// the request began.
				long startTime = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 90,000,000 ms before the start against a max of
					// 86,400,000 gives STALE; a max of 0 accepts it; a timestamp after the start
					// gives a negative age, which is rejected unless the max is 0 or less.
					long fileAge = startTime - loader.timestamp;

					// A non-positive maxAgeMillisecs accepts a file of any age.
					if ((maxAgeMillisecs <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillisecs))) {
						newPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(newPlaylist);
					} else {
						newPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveSucceeded = false;

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader lets onDestroy see it; with the status at SAVING,
			// onDestroy leaves this save running.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				saveSucceeded = true;
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Every failure path ends here: null playlist, empty filename or an IOException from save.
		if (!saveSucceeded) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and onDestroy, and the stored copy feeds the static readers;
	 * each caller sets the status before it broadcasts, so the STATUS extra matches.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// For loading, expanding and saving, we report interim statuses; the
		// last of which is FRESH, EXPANDED and SAVED, respectively.
		putStoredStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra is always present; filename and playlist id are added only when not
		// null.
		intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void putStoredStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.privator.med_abdelmutalib.Audio525836.PlaylistManager", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so the stored status is updated before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
}
