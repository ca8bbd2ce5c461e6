/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast carrying the filename, playlist id or status name.
 * A loaded or expanded playlist becomes the static currentPlaylist, which later expand and save
 * requests work on, so a load must succeed before either can do anything useful. setStatus records
 * progress both in a volatile field and in a private SharedPreferences file, so the static status
 * queries can answer from any context. A cancel intent is caught in onStartCommand on the main
 * thread, where it flags the running loader and builder while the worker is still busy.
 */
package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is the playlist manager that loads/saves/expands playlists in the background.
 * Use createLoadIntent() to create a load intent for this service before calling startService().
 */
public class Audio525830_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile; error
   * and not-loaded broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of the latest load or save, so the main thread can set its state to CANCELLED
   * while open or read is running.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Set by a cancel intent; checked after a load finishes and before an expand starts, and it
   * stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives a single service instance; loads and expands replace it, and expand and
   * save requests read it.
   */
  private static Playlist currentPlaylist;
  
  /**
   * Extras use a different prefix string, so receivers must use these constants rather than
   * rebuilding the keys.
   */
  private static final String actionPrefix =
      "com.privator.med_abdelmutalib.Audio525830.PlaylistManager.";
  static final String actionLoadPlaylist =
      actionPrefix + "action.LOAD";
  static final String actionExpandPlaylist =
      actionPrefix + "action.EXPAND";
  static final String actionSavePlaylist =
      actionPrefix + "action.SAVE";
  static final String actionCancel =
      actionPrefix + "action.CANCEL";
  static final String broadcastPlaylistLoaded =
      actionPrefix + "broadcast.PLAYLIST_LOADED";
  static final String broadcastPlaylistNotLoaded =
      actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
  static final String broadcastPlaylistSaved =
      actionPrefix + "broadcast.PLAYLIST_SAVED";
  static final String broadcastPlaylistExpanded =
      actionPrefix + "broadcast.PLAYLIST_EXPANDED";
  static final String broadcastError =
      actionPrefix + "broadcast.ERROR";
  private static final String extraPrefix =
      "com.privator.med_abdelmutalib.PlaylistManager.extra.";
  static final String extraFilename =
      extraPrefix + "FILENAME";
  static final String extraStatus =
      extraPrefix + "STATUS";
  static final String extraPlaylistId =
      extraPrefix + "PLAYLIST_ID";
  static final String extraFilesResId =
      extraPrefix + "FILES_RES_ID";
  static final String extraTitlesResId =
      extraPrefix + "TITLES_RES_ID";
  static final String extraDescriptionsResId =
      extraPrefix + "DESCRIPTIONS_RES_ID";
  static final String extraTrackTypesResId =
      extraPrefix + "TRACK_TYPES_RES_ID";
  static final String extraMaxAge =
      extraPrefix + "MAX_AGE_MILLISECS";   // in milliseconds; used when loading playlists
  static final String extraSaveAfterExpanding =
      extraPrefix + "SAVE_AFTER_EXPANDING";

  public static String getActionPrefix() {  
    return actionPrefix;
  }
  
  /**
   * Reads the persisted status rather than the field, so callers need no reference to the running
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING) ? true : false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
  }
  
  /**
   * Creates a LOAD intent suitable to be passed into startService().
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(actionLoadPlaylist);
    intent.setClass(context, Audio525830_PlaylistManager.class);
    intent.putExtra(extraFilename, filename);
    // A maxAge of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
    // playlist file of any age.
    intent.putExtra(extraMaxAge, 0L);
    return intent;
  }
  
  /**
   * Loads a playlist.
   * @param filename The filename of the playlist.
   * @param maxAge This is the max age in milliseconds at which a loaded playlist will still be used.
   * Playlists that are older than this will not be returned.
   * @return The Playlist that was loaded or null.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Stored in the field before opening, so a cancel that arrives meanwhile can reach it.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    
    Playlist playlist = null;
    try {
      // Only save the current time if we are using it to reject stale playlists.
      long currentTime = 0;
      if (maxAge != 0)
          currentTime = System.currentTimeMillis();
      loader.open(this, filename);
      // A cancelled loader leaves the status alone and returns null; onHandleIntent then sees
      // isCancelled and reports CANCELLED_LOADING.
      if (!loader.isCancelled() && !loader.hasFailed()) {
        // Only a positive maxAge can reject a file. With maxAge 86400000, a file stamped 90000000
        // ms ago is STALE, and a timestamp in the future gives a negative age and is also STALE.
        if (maxAge > 0) {
          long age = currentTime - loader.timestamp;
          if (age < 0 || age > maxAge) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
        }
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist before onHandleIntent stores it as currentPlaylist and
        // broadcasts it.
        AudioService.onPlaylistLoaded(playlist);
      } else if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException fe) {
      // FileNotFoundException is a subclass of IOException and is caught first, so a missing file
      // gets NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  
    return playlist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String filenameToSave) {
    PlaylistStatus saveStatus = PlaylistStatus.UNKNOWN;

    // A null or empty argument skips the write and drops to the error broadcast at the end with
    // ERROR_SAVING.
    if (playlist == null || filenameToSave == null || "".equals(filenameToSave)) {
      saveStatus = PlaylistStatus.ERROR_SAVING;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a loader for writing; onDestroy leaves it running while the status
      // is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filenameToSave);
        saveStatus = PlaylistStatus.SAVED;
        setStatus(saveStatus);
        broadcastPlaylistSaved(filenameToSave);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
        saveStatus = PlaylistStatus.ERROR_SAVING;
      }
    }
    
    setStatus(saveStatus);
    // broadcastError reads the status field set just above, so the error intent reports the
    // failure reason.
    broadcastError(filenameToSave, null);
  }
  
  // Read the status value from the shared preferences store.
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = 
        contextWrapper.getSharedPreferences("com.privator.med_abdelmutalib.Audio525830.PlaylistManager", MODE_PRIVATE);
    // With no stored value the result is UNKNOWN; a stored string must name a PlaylistStatus
    // constant, because valueOf throws for any other string.
    if (prefs != null && prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(
            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /* Saves the given status value into persistent storage and sets the member variable. */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.privator.med_abdelmutalib.Audio525830.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit blocks until the write finishes, which only happens on the worker thread,
            // since every setStatus call is made from onHandleIntent paths.
            editor.commit();
        }
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(Audio525830_PlaylistManager.broadcastPlaylistSaved);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio525830_PlaylistManager.extraFilename, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audio525830_PlaylistManager.broadcastError);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio525830_PlaylistManager.extraStatus, status.name());
    if (filename != null)
      intent.putExtra(Audio525830_PlaylistManager.extraFilename, filename);
    if (playlistId != null)
      intent.putExtra(Audio525830_PlaylistManager.extraPlaylistId, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
  
  // Constructor.
  public Audio525830_PlaylistManager() {
    super("Audio525830_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every result and error intent goes through this manager and stays inside the app process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Marks a running load cancelled and cancels a pending or running expansion; a loader is left
    // alone while the status is SAVING, so a save can finish.
    if (status != PlaylistStatus.SAVING && loader != null &&
        (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null)
      return;
    final String action = intent.getAction();
    if (actionLoadPlaylist.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(extraFilename);
      // Intents built by createLoadIntent carry 0 and skip the age check; without the extra, the
      // limit is one day, 86400000 ms.
      long maxAge = intent.getLongExtra(extraMaxAge, 1000L * 60 * 60 * 24);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Load the playlist.
      Playlist playlist = null;
      playlist = loadPlaylist(filename, maxAge);
      // Any cancel signal overrides the load result: even a playlist that was read is dropped and
      // reported as CANCELLED_LOADING.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // Broadcast an intent to let our listeners know whether the playlist load succeeded.
      if (playlist != null) {
        if (playlist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(Audio525830_PlaylistManager.broadcastPlaylistLoaded);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Set before the broadcast goes out, so a receiver calling getCurrentPlaylist gets this
          // playlist.
          currentPlaylist = playlist;
          broadcastIntent.putExtra(Audio525830_PlaylistManager.extraFilename, filename);
          broadcastIntent.putExtra(Audio525830_PlaylistManager.extraPlaylistId, 
              playlist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      } else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio525830_PlaylistManager.broadcastPlaylistNotLoaded);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(Audio525830_PlaylistManager.extraStatus, status.name());
        broadcastIntent.putExtra(Audio525830_PlaylistManager.extraFilename, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (actionExpandPlaylist.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on the playlist from the last successful load or expand.
      Playlist playlist = currentPlaylist;
      if (playlist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each id defaults to 0 when its extra is missing, and getStringArray throws
      // Resources.NotFoundException for an id it cannot resolve, so callers must supply all four.
      int filesResId = intent.getIntExtra(extraFilesResId, 0);
      int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
      int descsResId = intent.getIntExtra(extraDescriptionsResId, 0);
      int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
      String filenameToSave = intent.getStringExtra(extraFilename);
      // A missing filename is null, which does not equal the empty string, so saving can still be
      // requested; savePlaylist then rejects the null name with ERROR_SAVING.
      boolean saveAfterExpanding =
          !"".equals(filenameToSave)
              && intent.getBooleanExtra(extraSaveAfterExpanding, false);
      
      Playlist expandedPlaylist = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
      } else if (playlist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // Stored in the field before addTracks runs, so a cancel intent can reach it during the
          // build.
          expander = new Playlist.PlaylistBuilder(this, playlist.id, playlist.title);
          if (expander != null) {
            String files[] = resources.getStringArray(filesResId);
            String titles[] =  resources.getStringArray(titlesResId);
            String descriptions[] = resources.getStringArray(descsResId);
            String trackTypes[] = resources.getStringArray(trackTypesResId);
            expander.title = playlist.title;
            expander.description = playlist.description;
            expander.source = playlist.source;
            expander.ownerClassName = playlist.ownerClassName;
            // The four arrays go to addTracks together, and the built result replaces
            // currentPlaylist on success.
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      if (status == PlaylistStatus.CANCELLED_EXPANDING) {
        // Already reported when the request was found cancelled.
        return;
      }
      // A cancel that arrives during the build is reported here, so that build's result is not
      // broadcast.
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // The service receives the expanded playlist, which currentPlaylist below also becomes.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        // Broadcast an intent to let our listeners know whether the playlist expand succeeded.
        if (expandedPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(Audio525830_PlaylistManager.broadcastPlaylistExpanded);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra(Audio525830_PlaylistManager.extraPlaylistId, 
              expandedPlaylist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save comes after the expanded broadcast, so listeners get PLAYLIST_EXPANDED before
        // PLAYLIST_SAVED or a save error.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filenameToSave);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (actionSavePlaylist.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // With no loaded playlist or no filename, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
    } else if (actionCancel.equals(action)) {
      // Cancellation is handled in onStartCommand().
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService runs queued intents one at a time on its worker, so a cancel queued there
    // would wait behind the request it is meant to stop. Handling it here on the main thread flags
    // the live loader and builder at once.
    if (intent != null && actionCancel.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null)
        expander.cancel();
      // Asks the system to stop the service, which leads to onDestroy cancelling any work still
      // pending.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
