/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * passing results between requests through the static currentPlaylist, so EXPAND and SAVE work on
 * whatever the last load or expansion produced. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * readStatus and the is* helpers without holding the service. Outcomes go out as local broadcasts.
 * CANCEL is caught in onStartCommand on the main thread, where it flags the service and cancels
 * the active loader or builder; onHandleIntent checks that after loading or before expanding.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio525829_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives each service instance; a successful load or expand replaces it,
	 * setCurrentPlaylist can set it, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	private	final static String	SHARED_PREFS_NAME =
		"com.privator.med_abdelmutalib.Audio525829.PlaylistManager";
		
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistBuilder		expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; onHandleIntent reads it after a load and
	 * before an expansion starts.
	 */
	private	volatile boolean				cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this into EXTRA_STATUS, so setStatus has to
	 * run before them.
	 */
	private volatile PlaylistStatus 		status = PlaylistStatus.UNKNOWN;

	private	LocalBroadcastManager	broadcaster;
	
	public Audio525829_PlaylistManager()
	{
		super("Audio525829_PlaylistManager");
	}
	
	
	/**
	 * Passing 0 as the max age makes loadPlaylist skip the staleness check, whereas an intent
	 * lacking the extra falls back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	static Intent createLoadIntent (Context context, String file_name)
	{
		Intent intent	= new Intent(ACTION_LOAD, null, context, Audio525829_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file_name);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);	// 0: never consider it stale

		return intent;
	}

	
	/**
	 * Returns a playlist only when the status ends as FRESH, also telling AudioService; otherwise
	 * returns null with STALE, NOT_FOUND or ERROR_LOADING, or with status left at LOADING when the
	 * loader reports cancelled, which onHandleIntent then detects.
	 */
	private Playlist			loadPlaylist (String filename, long maxAgeMillisecs)
	{
		Playlist playlist	= null;
		
		// Kept in a field so a CANCEL arriving on the main thread can mark this loader cancelled.
		loader	= new Playlist.PlaylistLoader();
		
		if (loader != null)
		try
		{
			// Taken before open so time spent opening the file does not add to its computed age.
			long	now	= System.currentTimeMillis();	// before we load anything
			
			loader.open(this, filename);
			if (   ! loader.isCancelled()
				&& ! loader.hasFailed()
			   )
			{
				long diff = now - loader.timestamp;
				// Example: with the 24-hour default of 86,400,000 ms and a file stamped 90,000,000
				// ms before now, diff exceeds the limit and the status becomes STALE without
				// reading; a stamp later than now gives a negative diff and is also STALE; a max
				// age of 0 or less skips the check.
				if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	

	/**
	 * Reads the same preferences and "STATUS" key putStatus writes, turning the stored name back
	 * into a PlaylistStatus with valueOf; UNKNOWN when nothing was stored yet.
	 */
	static	PlaylistStatus	readStatus (ContextWrapper context)
	{
		PlaylistStatus status	= PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs	= context.getSharedPreferences(
			Audio525829_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	
	public static	String	getActionPrefix()
	{
		return	"com.privator.med_abdelmutalib.Audio525829.PlaylistManager.";
	}

	
	/**
	 * Lets a caller supply the playlist a later EXPAND or SAVE request will use.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist	= playlist;
	}

	
	/**
	 * A null playlist or a null or empty name falls straight through to ERROR_SAVING and an error
	 * broadcast; success returns early after the saved broadcast, and an IOException falls through
	 * to the same error path.
	 */
	private void	savePlaylist (Playlist playlist, String file_name)
	{
		// check params
		if (   null == playlist
			|| null == file_name
			|| "".equals(file_name)
		   )
		{ }
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL during a save reaches this loader too,
			// although onDestroy leaves it alone while the status is SAVING.
			loader	= new Playlist.PlaylistLoader(playlist);
			if (null == loader)
				return;
			try
			{
				loader.save(this, file_name);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(file_name);
				return;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file_name, null);
	}

	
	/**
	 * Keeps the in-memory status and the persisted copy in step; every status change in the
	 * service goes through here.
	 */
	private	void setStatus (PlaylistStatus status)
	{
		this.status	= status;
		putStatus(STATUS_KEY, status);
	}
	
	
	private	void	broadcastSaved (String file_name)
	{
		Intent	intent	= new Intent();
		intent.setAction(Audio525829_PlaylistManager.saved_action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, file_name);
		broadcaster.sendBroadcast(intent);
	}

	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private		void		putStatus (String key, PlaylistStatus value)
	{
		SharedPreferences prefs	= getSharedPreferences(
								SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor	editor	= prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status extra comes from the status field, so callers set the specific error status
	 * first; the filename and playlist id extras are added only when non-null.
	 */
	private void	broadcastError (String filename, String playlist_id)
	{
		Intent	intent	= new Intent();
		intent.setAction(Audio525829_PlaylistManager.error_action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(intent);
	}

	
	static Playlist	getCurrentPlaylist ()
	{
		return	currentPlaylist;
	}

	
	/**
	 * These helpers read the persisted status rather than the field, so they answer from any
	 * context even when no service instance exists.
	 */
	static boolean isExpanding (ContextWrapper ctx)
	{
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	
	static boolean	isLoadingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status	= readStatus(ctx);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	
	static 	boolean	isSavingOrExpanding (ContextWrapper ctx)
	{
		PlaylistStatus status	= readStatus(ctx);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate ()
	{
		super.onCreate();
		broadcaster	= LocalBroadcastManager.getInstance(this);
	}
	

	/**
	 * Marks an in-progress load as cancelled unless a save is under way, so saves are left to
	 * finish; a pending or running expansion is cancelled either way.
	 */
	@Override
	public void onDestroy ()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (   loader != null
				&& (loader.isLoading() || loader.isSaving())
			   )
				loader.state	= Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (   expander != null
			&& (expander.isPending() || expander.isRunning())
		   )
			expander.cancel();

		super.onDestroy();
	}

	
	/**
	 * Called on the worker thread for one queued intent at a time; dispatches on the action, and
	 * any unrecognised action is ignored.
	 */
	@Override
	protected void	onHandleIntent (Intent intent)
	{
		if (intent != null)
		{
			String	action	= intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename check so pollers see LOADING even for a request
				// that fails right away.
				setStatus(PlaylistStatus.LOADING);
				String filename	= intent.getStringExtra(EXTRA_FILENAME);
				long max_age	= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (   null == filename
					|| "".equals(filename)
				   )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				}
				else
				{
					Playlist playlist	= loadPlaylist (filename, max_age);
					// Cancellation wins over a playlist that was read: CANCELLED_LOADING is
					// reported and currentPlaylist is not replaced.
					if (   cancelled
						|| null != loader && loader.isCancelled()
						|| null != expander && expander.isCancelled()
					   )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist != null)
					{
						if (null != playlist)
						{
							Intent	intent_broadcast	= new Intent();
							intent_broadcast.setAction(Audio525829_PlaylistManager.loaded_action);
							intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so receivers calling getCurrentPlaylist get
							// the newly loaded playlist.
							Audio525829_PlaylistManager.currentPlaylist	= playlist;
							intent_broadcast.putExtra(EXTRA_FILENAME, filename);
							intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent_broadcast);
						}
					}
					else
					{
						Intent	intent_broadcast	= new Intent();
						intent_broadcast.setAction(Audio525829_PlaylistManager.not_loaded_action);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status carries the reason the load gave no playlist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						intent_broadcast.putExtra(EXTRA_STATUS, status.name());
						intent_broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intent_broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist the request ends at ERROR_EXPANDING with a broadcast
				// carrying neither filename nor id.
				Playlist	unexpanded	= Audio525829_PlaylistManager.currentPlaylist;
				Playlist	playlist	= null;
				if (null != unexpanded)
				{
					String				playlist_id	= unexpanded.id;
					
					// Each resource id is 0 when its extra is missing.
					int files_res_id			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String save_filename		= intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag extra is true and the filename is not the
					// empty string.
					boolean save_after_expanding	=
						! "".equals(save_filename)
						& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					}
					else if (null != unexpanded)
					{
						Resources	resources	= this.getResources();
						if (null != resources)
						{
							// The builder starts from the unexpanded playlist's id and title and
							// copies its link, source, folder and owner class name, so the
							// expanded playlist keeps them while its tracks come from the four
							// resource arrays.
							expander	= new Playlist.PlaylistBuilder(this, unexpanded.id, unexpanded.title);
							if (null != expander)
							{
								String[]	files			= resources.getStringArray(files_res_id);
								String[] 	titles			= resources.getStringArray(titles_res_id);
								String[]	descriptions	= resources.getStringArray(descriptions_res_id);
								String[]	track_types		= resources.getStringArray(track_types_res_id);
								expander.link		= unexpanded.link;
								expander.source	= unexpanded.source;
								expander.folder		= unexpanded.folder;
								expander.ownerClassName		= unexpanded.ownerClassName;
	
								playlist	= expander.addTracks(
									files, titles, descriptions, track_types).build();
							}
						}
					}
					// Relies on CANCELLED_EXPANDING having been set by the cancelled check above,
					// so that case is reported only once.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the request was found cancelled.
					}
					else if (   expander != null
						&& expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService, the broadcast and currentPlaylist all use the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist)
						{
							Intent	intent_broadcast	= new Intent();
							intent_broadcast.setAction(Audio525829_PlaylistManager.expanded_action);
							intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio525829_PlaylistManager.currentPlaylist	= playlist;
							intent_broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intent_broadcast);
						}
						// The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (save_after_expanding)
							savePlaylist(playlist, save_filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; when nothing is, savePlaylist reports ERROR_SAVING.
				Playlist	playlist	= Audio525829_PlaylistManager.currentPlaylist;
				String		filename	= intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while an earlier intent is still being handled; the CANCEL intent is then still passed to
	 * super and queued, where onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (   null != intent
			&& ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled	= true;
			if (null != loader)
				loader.state	= Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (   null != expander)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	

	/**
	 * Actions recognized by this service
	 */
	protected final static	String	ACTION_PREFIX
		= "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.action.";

	// action: load playlist file
	public final static	String	ACTION_LOAD
		= ACTION_PREFIX	+ "LOAD";

	// action: expand playlist
	public final static	String	ACTION_EXPAND
		= ACTION_PREFIX + "EXPAND";

	// action: save playlist
	public final static	String	ACTION_SAVE
		= ACTION_PREFIX + "SAVE";
	
	// action: cancel loading or expanding
	public final static	String	ACTION_CANCEL
		= ACTION_PREFIX + "CANCEL";


	/**
	 * Extras recognized by this service and some of its broadcasts
	 */
	public final static		String	EXTRA_PREFIX
		= "com.privator.med_abdelmutalib.PlaylistManager.extra.";

	// extra: 	filename to load or save
	public final static	String	EXTRA_FILENAME
		= EXTRA_PREFIX + "FILENAME";
	
	// extra: 	an interval in milliseconds after which a loaded playlist is considered stale
	public final static String	EXTRA_MAX_AGE_MILLISECS
		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Resource ids of string arrays read by EXPAND, one each for files, titles, descriptions and
	 * track types.
	 */
	public final static String	EXTRA_FILES_RES_ID
		= EXTRA_PREFIX + "FILES_RES_ID";

	public final static String	EXTRA_TITLES_RES_ID
		= EXTRA_PREFIX + "TITLES_RES_ID";

	public final static String	EXTRA_DESCRIPTIONS_RES_ID
		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	public final static String	EXTRA_TRACK_TYPES_RES_ID
		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public final static String	EXTRA_SAVE_AFTER_EXPANDING
		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	
	/**
	 * Also the preference key; readStatus uses the same literal "STATUS".
	 */
	private	static	final	String	STATUS_KEY	= "STATUS";
	
	public	static	final	String	EXTRA_STATUS	= EXTRA_PREFIX + STATUS_KEY;

	public	static	final	String	EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	
	
	// Defaults
	public final static	long	DEFAULT_MAX_AGE_MILLISECS
		= 24 * 3600000;	// 24 hours

	
	
	/**
	 * Broadcasts sent by this service
	 */
	protected final static String broadcast_prefix
		= "com.privator.med_abdelmutalib.Audio525829.PlaylistManager.broadcast.";

	// broadcast sent when playlist is loaded successfully
	public final static String    loaded_action
			= broadcast_prefix    + "PLAYLIST_LOADED";
	// NOTE: extras returned are as follows:
	// 1. EXTRA_FILENAME
	// 2. EXTRA_PLAYLIST_ID
	public final static String    not_loaded_action
			= broadcast_prefix    + "PLAYLIST_NOT_LOADED";
	// NOTE: extras returned are as follows:
	// 1. EXTRA_STATUS				(i.e., error status)
	// 2. EXTRA_FILENAME
	
	public final static String    saved_action
			= broadcast_prefix    + "PLAYLIST_SAVED";

	/**
	 * Carries only EXTRA_PLAYLIST_ID, the id of the expanded playlist.
	 */
	public final static String    expanded_action
			= broadcast_prefix    + "PLAYLIST_EXPANDED";

	// NOTE: extras returned are as follows:
	// 1. EXTRA_STATUS
	// 2. EXTRA_FILENAME			(may be null)
	// 3. EXTRA_PLAYLIST_ID			(may be null)
	public final static String    error_action
			= broadcast_prefix    + "ERROR";

}
