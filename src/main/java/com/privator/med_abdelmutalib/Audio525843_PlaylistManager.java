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
 * This class encapsulates the logic for loading, expanding and saving a playlist.
 */
public class Audio525843_PlaylistManager extends IntentService
{

  // ================================================================================
  // Constants.
  // ================================================================================

  /**
   * The 'action' code used to load a playlist in this <code>IntentService</code>.
   */
  private static final String ACTION_LOAD =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.LOAD";

  /**
   * The 'action' code used to tell this <code>IntentService</code> to expand the
   * loaded playlist using string array resources.
   */
  private static final String ACTION_EXPAND =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.EXPAND";

  /**
   * The 'action' code used to tell this <code>IntentService</code> to save
   * a playlist.
   */
  private static final String ACTION_SAVE =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.SAVE";

  /**
   * The 'action' code used to tell this <code>IntentService</code> to stop
   * whatever it is working on.
   */
  private static final String ACTION_CANCEL =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.CANCEL";

  /**
   * The 'extra' code for the file name of the playlist to be saved or loaded.
   */
  private static final String EXTRA_FILENAME =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";

  /**
   * The 'extra' code for the maximum number of milliseconds which can have
   * elapsed since the playlist was saved before it is considered too stale to load.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * The 'extra' code for the identifier of the
   * "files" string array resource for playlist expansion.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID";

  /**
   * The 'extra' code for the identifier of the
   * "titles" string array resource for a playlist expansion.
   */
  private static final String EXTRA_TITLES_RES_ID =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * The 'extra' code for the identifier of the
   * "descriptions" string array resource for a playlist expansion.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * The 'extra' code for the identifier of the
   * "track types" string array resource for a playlist expansion.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * The 'extra' code for a playlist id.
   */
  private static final String EXTRA_PLAYLIST_ID =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The 'extra' code used to tell this <code>IntentService</code>, after having
   * expanded a playlist, to attempt to save it.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * The playlist loaded or expanded by the
   * {@link #onHandleIntent(Intent)} method.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * The 'extra' code for the status of the playlistManager.
   */
  private static final String EXTRA_STATUS =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS";

  /**
   * Prefix used for preference settings stored by this service.
   * The shared preferences file name is this prefix without its trailing dot.
   */
  static final String PREFS_KEY_PREFIX = "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.";

  /**
   * The broadcast action sent when a playlist was loaded.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * The broadcast action coded for broadcasting errors from this service.
   */
  private static final String BROADCAST_ACTION_ERROR =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.ERROR";

  /**
   * The broadcast action sent when no playlist could be loaded.
   */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /**
   * The broadcast action coded for the case when the playlist has
   * finished expanding.
   */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /**
   * The broadcast action coded for the case when the playlist has
   * finished saving.
   */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * The local broadcast manager for this service.
   */
  private LocalBroadcastManager broadcastManager = null;

  /**
   * The status of the playlist manager, as a whole, for this instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A builder for expanding a playlist.
   */
  private volatile Playlist.PlaylistBuilder expander = null;

  /**
   * The volatile playlist file loading object for this instance of the service.
   */
  private volatile Playlist.PlaylistLoader playlistFile = null;

  /**
   * Set when a cancel intent has been received.
   */
  private volatile boolean cancelled = false;

  // ********************************************************************************

  /**
   * Creates a new instance of this <code>IntentService</code>.
   */
  public Audio525843_PlaylistManager()
  {
    // The worker thread name passed to IntentService; intents are handled one at a time on this
    // single background thread.
    super("Audio525843_PlaylistManager");
  }

  // ********************************************************************************

  /**
   * Creates an Intent to be used to load a playlist for this resource.
   *
   * @param context
   *           The context from which to start the
   *           {@link Audio525843_PlaylistManager} to load a playlist.
   * @param fileName
   *           The name of the playlist file which
   *           {@link Audio525843_PlaylistManager} should load after starting.
   * @return
   *           An appropriate intent object which can be used to start this
   *           {@link Audio525843_PlaylistManager intent service}.
   */
  static Intent createLoadIntent(final Context context, final String fileName)
  {
    Intent intent =
        new Intent(Audio525843_PlaylistManager.ACTION_LOAD, null,
            context, Audio525843_PlaylistManager.class);
    intent.putExtra(Audio525843_PlaylistManager.EXTRA_FILENAME, fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
    // the 86400000 ms (24 h) default in onHandleIntent applies only when this extra is absent.
    intent.putExtra(Audio525843_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  // ********************************************************************************

  /**
   * This member will read the playlist from a file and returns the newly
   * created playlist, but does <u>NOT</u> assign it to {@link #loadedPlaylist}.
   *
   * @param fileName
   *           The name of the playlist file to be loaded.
   * @param maxAgeMillis
   *           The maximum number of milliseconds older than the file's "last modified"
   *           date to be considered still new enough to load. If not positive,
   *           the age of the file is not checked.
   * @return
   *           The newly created playlist instance. If null, it could not be
   *           loaded <u>for some reason</u>.
   *
   * @see #loadedPlaylist
   */
  private Playlist loadPlaylist(final String fileName,
      long maxAgeMillis)
  {
    Playlist pl = null;
    // A fresh loader is made on every load so a CANCELLED state left by an earlier cancel does not
    // carry over; onDestroy and onStartCommand cancel through this field.
    this.playlistFile = new Playlist.PlaylistLoader(); // make a new one for each time

    if (this.playlistFile != null)
    {
      try
      {
        // The time is taken before reading, so a slow read does not add to the measured file age.
        long now = System.currentTimeMillis();

        this.playlistFile.open(this, fileName);

        if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
        {
          // Example: with maxAgeMillis 86400000, a file modified 90000000 ms ago is stale; a
          // negative age (modified after now) also counts as stale.
          final long ageOfFileMillis = now - this.playlistFile.timestamp;

          // if the file is too old to load and the maximum age was specified,
          // return null to indicate the playlist could not be loaded
          if (maxAgeMillis > 0L && (ageOfFileMillis < 0 || ageOfFileMillis > maxAgeMillis))
          {
            this.setStatus(PlaylistStatus.STALE);
            return (pl);
          }

          // Parsing happens only after the age check passes, so a stale file is never parsed.
          pl = this.playlistFile.read(this);

          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(pl);
        }
        else if (this.playlistFile.hasFailed())
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException nf)
      {
        // FileNotFoundException is caught before IOException because it is a subclass; reversing
        // the order would not compile.
        this.setStatus(PlaylistStatus.NOT_FOUND);
        pl = null;
      }
      catch (IOException ie)
      {
        ie.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (pl);
  }

  // ********************************************************************************

  /**
   * This static method will get the playlist status instance field
   * from the shared preferences for this app for this service and return it.
   *
   * @param ctx
   *           A context which can be used to get the shared preferences
   *           for the app containing this service.
   * @return
   *           Either the status found in the stored preferences or
   *           <code>UNKNOWN</code> if for some reason it could not be read.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences file name is the prefix with its last character (the trailing dot) removed;
    // saveStatus must use the same name or the status written there is never read back.
    SharedPreferences prefs = ctx.getSharedPreferences(
        Audio525843_PlaylistManager.PREFS_KEY_PREFIX.substring(0,
            Audio525843_PlaylistManager.PREFS_KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);

    if (prefs != null &&
        prefs.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
      // constant, so stored values must always be written from name().
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return (status);
  }

  // ********************************************************************************

  /**
   * The getter method for {@link #PREFS_KEY_PREFIX}.
   *
   * @return the prefsKeyPrefix
   */
  public static String getPrefsKeyPrefix()
  {
    return Audio525843_PlaylistManager.PREFS_KEY_PREFIX;
  }

  // ********************************************************************************

  /**
   * The setter method for the {@link #loadedPlaylist}.
   *
   * @param pl
   *           The new playlist to be made visible throughout the "play" activity.
   */
  static void setLoadedPlaylist(final Playlist pl)
  {
    loadedPlaylist = pl;
  }

  // ********************************************************************************

  /**
   * This method can be called to save a playlist into a file
   * which can be loaded back again later.
   *
   * @param pl
   *           The playlist to be saved.
   * @param fileName
   *           The name of the target save file.
   */
  private void savePlaylist(Playlist pl, final String fileName)
  {
    // An empty or null file name, or no playlist to save, is reported as a save error with no file
    // written.
    if (pl == null ||
        fileName == null ||
        "".equals(fileName))
    {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
    }
    else
    {
      this.setStatus(PlaylistStatus.SAVING);
      // Replacing playlistFile here means onDestroy and a cancel act on the save in progress, not
      // on an earlier load.
      this.playlistFile = new Playlist.PlaylistLoader(pl);

      if (this.playlistFile == null)
      {
        return;
      }

      try
      {
        // SAVED is set and broadcast only if save returns without throwing.
        this.playlistFile.save(this, fileName);

        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(fileName);
      }
      catch (IOException ie)
      {
        ie.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
      }
    }
  }

  // ********************************************************************************

  /**
   * This setter method sets the current value for this instance's {@link #status},
   * which {@link #onDestroy()} also checks to see if a playlist save is running.
   * <p />
   * The value of {@link #status} is saved into the SharedPreferences for the app.
   *
   * @param status
   *           The new status of this service.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    // Every status change is also persisted, so the static is/read methods can report the last
    // state even after this service instance is gone.
    this.saveStatus("STATUS", status);
  }

  // ********************************************************************************

  /**
   * This broadcasts an Intent that this resource's playlist was saved.
   *
   * @param fileName
   *           The name of the file to which the playlist was successfully saved.
   */
  private void broadcastPlaylistSaved(final String fileName)
  {
    Intent i = new Intent();
    i.setAction(Audio525843_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(Audio525843_PlaylistManager.EXTRA_FILENAME, fileName);
    this.broadcastManager.sendBroadcast(i);
  }

  // ********************************************************************************

  /**
   * This method will write a String value for a specific status key into the
   * preferences for this app.
   *
   * @param keyName
   *           The shared preference key to also be used to read it.
   * @param statusValue
   *           The status to be stored.
   */
  private void saveStatus(final String keyName, final PlaylistStatus statusValue)
  {
    SharedPreferences prefs =
        this.getSharedPreferences(
            Audio525843_PlaylistManager.PREFS_KEY_PREFIX.substring(0,
                Audio525843_PlaylistManager.PREFS_KEY_PREFIX.length() - 1),
            Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString(keyName, statusValue.name());
        // commit writes synchronously on the worker thread, so the stored status is current before
        // the next step or broadcast.
        editor.commit();
      }
    }
  }

  // ********************************************************************************

  /**
   * This method will broadcast locally an intent with error information.
   *
   * @param fileName
   *           May be null, but if not null, then will be included as part
   *           of the {@link Audio525843_PlaylistManager#EXTRA_FILENAME extra string}
   *           for the broadcast intent.
   * @param playlistId
   *           May be null, but if not, will be included as part of the
   *           {@link Audio525843_PlaylistManager#EXTRA_PLAYLIST_ID extra string}
   *           for the broadcast intent.
   */
  private void broadcastError(final String fileName, final String playlistId)
  {
    Intent i = new Intent();
    i.setAction(Audio525843_PlaylistManager.BROADCAST_ACTION_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);

    // The status at the time of the error is sent so receivers can tell which operation failed.
    i.putExtra(Audio525843_PlaylistManager.EXTRA_STATUS, this.status.name());

    if (fileName != null)
    {
      i.putExtra(Audio525843_PlaylistManager.EXTRA_FILENAME, fileName);
    }

    if (playlistId != null)
    {
      i.putExtra(Audio525843_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }

    this.broadcastManager.sendBroadcast(i);
  }

  // ********************************************************************************

  /**
   * The getter method for the static {@link #loadedPlaylist}.
   *
   * @return
   *           the loadedPlaylist
   */
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  // ********************************************************************************

  /**
   * This static method will determine if the current state of the saved playlist
   * manager's state is {@link PlaylistStatus#EXPANDING EXPANDING}.
   *
   * @param ctx
   *           A context which can be used to get the shared preferences
   *           for the app containing this service.
   * @return
   *           <code>true</code> if the PlaylistManager was expanding
   *           a playlist previously.
   */
  static boolean isExpanding(ContextWrapper ctx)
  {
    return (Audio525843_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING);
  }

  // ********************************************************************************

  /**
   * This static method will determine if the current state of the saved playlist
   * manager's state is {@link PlaylistStatus#LOADING LOADING} or <br />
   * {@link PlaylistStatus#EXPANDING EXPANDING}.
   *
   * @param ctx
   *           A context which can be used to get the shared preferences
   *           for the app containing this service.
   * @return
   *           <code>true</code> if {@link #readStatus(ContextWrapper)} indicated
   *           that it was EXPANDING or LOADING a playlist.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    PlaylistStatus status = Audio525843_PlaylistManager.readStatus(ctx);

    // EXPANDING counts as both loading and saving because an expand can end with a save.
    return (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING);
  }

  // ********************************************************************************

  /**
   * This static method will determine if the current state of the saved playlist
   * manager's state is {@link PlaylistStatus#SAVING SAVING} or <br />
   * {@link PlaylistStatus#EXPANDING EXPANDING}.
   *
   * @param ctx
   *           A context which can be used to get the shared preferences
   *           for the app containing this service.
   * @return
   *           <code>true</code> if {@link #readStatus(ContextWrapper)} indicated
   *           that it was EXPANDING or SAVING a playlist.
   */
  static boolean isSaving(ContextWrapper ctx)
  {
    PlaylistStatus status = Audio525843_PlaylistManager.readStatus(ctx);

    return (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING);
  }

  // ********************************************************************************

  /* (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any intent is handled; every broadcast method dereferences
    // broadcastManager.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  // ********************************************************************************

  /* (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy()
  {
    // A running save is deliberately not cancelled on destroy, so the file is not left half
    // written; loads are cancelled.
    if (this.status != PlaylistStatus.SAVING &&
        this.playlistFile != null &&
        (this.playlistFile.isLoading() ||
            this.playlistFile.isSaving()))
    {
      // this will abort the loading
      this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (this.expander != null &&
        (this.expander.isPending() || this.expander.isRunning()))
    {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  // ********************************************************************************

  /* (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String actionCode = intent.getAction();

      if (Audio525843_PlaylistManager.ACTION_LOAD.equals(actionCode))
      {
        this.setStatus(PlaylistStatus.LOADING);
        final String inputXmlFilenameString =
            intent.getStringExtra(Audio525843_PlaylistManager.EXTRA_FILENAME);
        // Without the extra, files older than 24 hours (86400000 ms) are treated as stale.
        final long maxAgeMillis =
            intent.getLongExtra(Audio525843_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                86400000L);

        if (inputXmlFilenameString == null ||
            "".equals(inputXmlFilenameString))
        {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(inputXmlFilenameString, null);
          return;
        }

        Playlist pl =
            this.loadPlaylist(inputXmlFilenameString, maxAgeMillis);

        // Cancellation is checked after loading so a cancel received mid-read reports
        // CANCELLED_LOADING instead of a load result.
        if (this.cancelled ||
            (this.playlistFile != null && this.playlistFile.isCancelled()) ||
            (this.expander != null && this.expander.isCancelled()))
        {
          this.setStatus(PlaylistStatus.CANCELLED_LOADING);
          this.broadcastError(inputXmlFilenameString, null);
          return;
        }

        if (pl == null)
        {
          Intent i = new Intent();
          i.setAction(Audio525843_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(Audio525843_PlaylistManager.EXTRA_STATUS, this.status.name());
          i.putExtra(Audio525843_PlaylistManager.EXTRA_FILENAME, inputXmlFilenameString);
          this.broadcastManager.sendBroadcast(i);
        }
        else
        {
          Intent i = new Intent();
          i.setAction(Audio525843_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
          i.addCategory(Intent.CATEGORY_DEFAULT);

          // The static playlist is replaced only on a successful load; a failed or stale load
          // keeps the previous one.
          Audio525843_PlaylistManager.loadedPlaylist = pl;

          i.putExtra(Audio525843_PlaylistManager.EXTRA_FILENAME, inputXmlFilenameString);
          i.putExtra(Audio525843_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);

          this.broadcastManager.sendBroadcast(i);
        }
      }
      else if (Audio525843_PlaylistManager.ACTION_EXPAND.equals(actionCode))
      {
        this.setStatus(PlaylistStatus.EXPANDING);

        Playlist loadedPlaylist = Audio525843_PlaylistManager.loadedPlaylist;

        if (loadedPlaylist == null)
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
          return;
        }

        // The id is captured before expansion so error broadcasts can name the playlist even if
        // the expand fails.
        String bnetPlaylistId = loadedPlaylist.id; // will be used as playlist id

        // A missing resource id defaults to 0, for which getStringArray throws
        // Resources.NotFoundException, so all four ids must be supplied.
        final int filesResId = intent.getIntExtra(Audio525843_PlaylistManager.EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(Audio525843_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(Audio525843_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(Audio525843_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
        final String fileName = intent.getStringExtra(Audio525843_PlaylistManager.EXTRA_FILENAME);
        // A null file name passes this check, so savePlaylist must still reject null.
        final boolean saveAfterExpanding =
            !"".equals(fileName) &&
                intent.getBooleanExtra(Audio525843_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

        Playlist pl = null;

        if (this.cancelled)
        {
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, loadedPlaylist.id);
        }
        else
        {
          Resources res = this.getResources();

          if (res != null)
          {
            this.expander = new Playlist.PlaylistBuilder(this, loadedPlaylist.id, loadedPlaylist.title);

            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              // The four arrays are passed together to expand; they are read from resources on the
              // worker thread.
              String[] trackTypes = res.getStringArray(trackTypesResId);

              // add in the data from the previously loaded playlist
              this.expander.author = loadedPlaylist.author;
              this.expander.link = loadedPlaylist.link;
              this.expander.description = loadedPlaylist.description;
              this.expander.artwork = loadedPlaylist.artwork;

              pl =
                  this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Checked even when pl is non-null, so a cancel during expansion discards the built
        // playlist.
        if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
        {
          // Already reported when the request was found cancelled.
          return;
        }
        if (this.expander != null && this.expander.isCancelled())
        {
          // cancelled while the expansion was running
          this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          this.broadcastError(null, bnetPlaylistId);
          return;
        }

        if (pl != null)
        {
          this.setStatus(PlaylistStatus.EXPANDED);
          // The listener is given the expanded playlist, which becomes loadedPlaylist just
          // after.
          AudioService.onPlaylistExpanded(pl);

          Intent i = new Intent();
          i.setAction(Audio525843_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
          i.addCategory(Intent.CATEGORY_DEFAULT);

          Audio525843_PlaylistManager.loadedPlaylist = pl;
          i.putExtra(Audio525843_PlaylistManager.EXTRA_PLAYLIST_ID, pl.id);
          this.broadcastManager.sendBroadcast(i);

          if (saveAfterExpanding)
          {
            this.savePlaylist(pl, fileName);
          }
        }
        else
        {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, bnetPlaylistId);
        }
      }
      else if (Audio525843_PlaylistManager.ACTION_SAVE.equals(actionCode))
      {
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is currently held in the static field, which may be null and is
        // then reported as a save error.
        Playlist pl = Audio525843_PlaylistManager.loadedPlaylist;
        final String fileName =
            intent.getStringExtra(Audio525843_PlaylistManager.EXTRA_FILENAME);
        this.savePlaylist(pl, fileName);
      }
      else if (Audio525843_PlaylistManager.ACTION_CANCEL.equals(actionCode))
      {
        // cancelling is handled in onStartCommand
        ;
      }
    }
  }

  // ********************************************************************************

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here, on the main thread, because onHandleIntent runs queued intents one
    // at a time and would only see it after the current job finished.
    if (intent != null &&
        Audio525843_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
    {
      this.cancelled = true;

      if (this.playlistFile != null)
      {
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      // Stopping here triggers onDestroy, which cancels any load or expansion still running.
      this.stopSelf();
    }

    // The cancel intent is still queued to onHandleIntent, where it does nothing.
    return (super.onStartCommand(intent, flags, startId));
  }
}
