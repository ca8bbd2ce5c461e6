/*
 * Drives an audio playlist screen: a list of tracks with play, pause, previous, next, shuffle and
 * repeat controls, backed by a bound AudioService that does the playback. onCreate builds the
 * playlist straight from resource arrays, or, when those arrays make it expandable, asks
 * Audio525841_PlaylistManager to load a saved file and later expand it. Those results arrive as
 * local broadcasts in PlaylistManagerReceiver, which replaces the playlist field and hands it to
 * the service. onStart binds the service and registers three broadcast receivers and onStop undoes
 * both, so the UI refresh paths (service connection, state broadcasts, refreshPlaybackUi) assume a
 * started activity. Shuffle and repeat choices persist in shared preferences and are read back
 * whenever a playlist is built or a menu is drawn, while context-menu actions cover track info
 * dialogs, sharing, cache downloads and setting a track as a ringtone after a chain of permission
 * checks.
 */
package com.privator.med_abdelmutalib;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself as click listener for the control buttons and, in refreshAdapter,
 * three times to PlaylistAdapter as item-click and context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio525841 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   /**
    * File name handed to the playlist manager for load, save and expand requests and for the load
    * intent embedded in cache autoplay requests; all of these must agree for a saved playlist to
    * be found again.
    */
   private static final String PLAYLIST_FILENAME = "Audio525841_playlist.json";

   /**
    * Id set on each playlist this activity builds, both the simple one in onCreate and the
    * trackless one passed for expansion.
    */
   private static final String PLAYLIST_KEY = "Audio525841/playlist_12";

   /**
    * Bundle keys for instance state: onSaveInstanceState writes each of the following keys and
    * onCreate reads them back when a saved bundle exists.
    */
   private static final String BAD7HTML_KEY = "LastBad7Html";
   private static final String STATUS_TEXT_KEY = "StatusText";
   private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
   private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
   private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
   private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
   private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
   private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
   private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
   private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
   private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
   private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
   private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
   private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";

   /**
    * Managed dialog ids for showDialog: MESSAGE_DIALOG is the progress dialog shown while metadata
    * is fetched, and its prepare step starts that fetch; TRACK_INFO_DIALOG shows the fetched
    * fields.
    */
   private static final int TRACK_INFO_DIALOG = 2;
   private static final int MESSAGE_DIALOG = 3;

   /**
    * Converted to milliseconds in int arithmetic before widening to long: 24 * 60 * 60 * 1000 =
    * 86,400,000, well inside int range, but a value of 597 hours or more would overflow before the
    * widening.
    */
   private static final int MAX_PLAYLIST_REQUEST_AGE = 24; // hours
   /**
    * Name of the private preferences file that holds the shuffle and repeat modes; list position,
    * playback state and current track go to the activity's own getPreferences file instead.
    */
   private static final String PLAYLIST_PREFERENCES_FILENAME = "com.privator.med_abdelmutalib.AudioActivity";
   /**
    * When the cache service connects, SHARED_CACHE_FILENAME is selected first and this
    * activity-specific file is then merged into it and deleted.
    */
   private static final String METADATA_CACHE_FILENAME = "Audio525841_cache.dat";
   private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
   /**
    * Preference keys whose values are enum constant names; the loaders turn them back into modes
    * with valueOf.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * Intent extra keys and actions shared with AudioService, AudioCacheService and the playlist
    * manager; these strings are the contract with those services.
    */
   private static final String EXTRA_TRACK_INDEX = "com.privator.med_abdelmutalib.extra.TRACK_INDEX";
   private static final String EXTRA_PLAYER_TYPE = "com.privator.med_abdelmutalib.extra.PLAYER_TYPE";
   private static final String EXTRA_FROM_URI = "com.privator.med_abdelmutalib.extra.FROM_URI";
   private static final String EXTRA_PLAYLIST_FILENAME = "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME";
   private static final String ACTION_CACHE_DOWNLOAD = "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD";

   private static boolean sEnabled = true;
   /**
    * Static, so one resolver serves every instance; isParentReachable asks it about the "material"
    * parent.
    */
   private static AndromoActivity.ActivityHelper sParentResolver = new AndromoActivity.ActivityHelper();

   /**
    * Fields shown in the track info dialog: showTrackInfo fills them, onPrepareDialog copies them
    * into views, and they travel through the saved bundle so the dialog can be filled again after
    * recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private CacheConnectionHolder metadataRequest;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Primary colour from the toolbar palette, used as the music controls background.
    */
   private int toolbarColor;
   /**
    * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean retainingInstance;
   /**
    * Binding guards: serviceBinding turns true when bindService is called and serviceBound when
    * the connection callback arrives; onStart binds only when both are false, and onStop clears
    * both after unbinding.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   /**
    * Last text passed to setTrackTitle, kept so the title survives rotation; several paths compare
    * it with the no_track string to decide whether a new title may overwrite it.
    */
   private String statusText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Filled in onServiceConnected from the binder and cleared in onDestroy; until connection it is
    * null, so callers check it first.
    */
   private AudioService audioService;
   /**
    * Receivers are created in onStart and nulled in onStop, and a null field is what allows
    * registration on the next start.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private View trackInfoView;
   /**
    * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
    * a progress request made before the menu existed, so onCreateOptionsMenu can apply it later.
    * Both survive rotation through the bundle.
    */
   private boolean needRefreshAction;
   private boolean startProgressWhenReady;
   private MenuItem refreshMenuItem;
   /**
    * Local playlist shown by the adapter; replaced by manager broadcasts and possibly swapped for
    * the service's own instance in onServiceConnected.
    */
   private Playlist playlist;

   //region Setup and system events

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   /**
    * A primaryColor of -1 means no colour: the controls keep their background and only the accent
    * is applied; applyTheme itself treats an accent of -1 as a request to derive colours from the
    * toolbar theme.
    */
   @Override
   protected void onToolbarSwatchReady(int primaryColor, int accentColor)
   {
      if (primaryColor != -1)
      {
         toolbarColor = primaryColor;

         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }

      applyTheme(accentColor);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The same manager instance registers the receivers in onStart and unregisters them in
      // onStop.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      // Set the toolbar title
      setToolbarTitle(R.string.Audio525841_activity_title);

      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
         // Inflate music controls
         musicControls.setLayoutResource(R.layout.music_controls);
         // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout file
         // instead of being given a new one.
         musicControls.setInflatedId(-1);
         View inflatedLayout = musicControls.inflate();
         // If inflation produced nothing, the stub is hidden so it takes no space.
         if (inflatedLayout == null)
            musicControls.setVisibility(View.GONE);
      }

      // Lookups are cached in fields; updatePlayPauseButtons fetches the same views lazily, so
      // both places guard against a null field.
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
         prevButton.setOnClickListener(this);

      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
         nextButton.setOnClickListener(this);

      ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleModeButton != null)
         shuffleModeButton.setOnClickListener(this);

      ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatModeButton != null)
         repeatModeButton.setOnClickListener(this);

      // The layout must contain a RecyclerView with id recycler: the next line uses it without a
      // null check, as do several click paths later.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      boolean hasSavedInstanceState = savedInstanceState != null;

      // Fallback app title used in share text when no track describes itself.
      if (defaultTitleId == -1)
         defaultTitleId = AppInfo.getAppNameId(this);

      // True when a metadata fetch was still pending when the previous instance was saved; it
      // changes the playlist age limit below.
      boolean gettingTrackInfo = false;
      if (hasSavedInstanceState)
      {
         showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
         lastBadHtml = savedInstanceState.getString(BAD7HTML_KEY);
         // A non-null pending item means the metadata fetch had not finished; onPrepareDialog
         // reads this field to start the fetch for MESSAGE_DIALOG.
         pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
         gettingTrackInfo = (pendingItem != null);

         trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
         trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
         trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
         trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
         trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
         trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
         trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

         // Restoring the status text puts the previous title back before the service reconnects.
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         if (statusText != null)
            setTrackTitle(statusText);

         startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
         needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
         playlistExpandable = savedInstanceState.getBoolean(EXPANDABLE_KEY);
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // Track to play on arrival, -1 for none; consumed by refreshAdapter or
         // onServiceConnected, whichever first sees both a playlist and a service.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // When the manager is already loading or expanding, for example after a rotation, no new
      // request is sent; the pending broadcast will deliver the playlist, and an expansion in
      // progress shows the refresh progress.
      if (Audio525841_PlaylistManager.isLoadingOrExpanding(this))
      {
         // After recreation the saved bundle already supplied both flags, so they are only
         // computed on a fresh start.
         if (!hasSavedInstanceState)
         {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525841_track_types, R.array.Audio525841_track_files);
            needRefreshAction = playlistExpandable;
         }

         // Loading is in progress.  Wait for the results.
         if (Audio525841_PlaylistManager.isExpanding(this))
            showRefreshMenu();
      }
      else
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio525841_track_types, R.array.Audio525841_track_files);

         // Expandable playlists are not built here; the load request below answers later with
         // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
         if (playlistExpandable)
         {
            // We can show refresh button while we load the playlist and get expanded info
            needRefreshAction = true;

            // An age limit of 0 replaces the 24-hour limit of 86,400,000 ms when a track info
            // dialog was open or being fetched at save time.
            long maxAge = ((showingTrackInfo || gettingTrackInfo) ? 0 : MAX_PLAYLIST_REQUEST_AGE * 60 * 60 * 1000);
            loadPlaylist(maxAge);
         }
         else
         {
            // This builds simple playlist
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // Non-expandable playlists are built synchronously from the four resource arrays, so
            // the adapter can be filled right away.
            builder.id = PLAYLIST_KEY;
            builder = builder.addTracks(this, R.array.Audio525841_track_files, R.array.Audio525841_track_titles,
               R.array.Audio525841_track_descriptions, R.array.Audio525841_track_types);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            // Modes come from getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over any playlist value.
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.ownerClassName = getClass().getName();
            playlist = builder.build();

            refreshAdapter();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, layout);

      final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      final Display display = wm.getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // Colours the controls from the toolbar theme; onToolbarSwatchReady may repaint them later
      // with a palette accent.
      applyTheme(-1);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Binding happens once per start: BIND_AUTO_CREATE creates the service if needed, and the
      // service object arrives later in audioServiceConnection, not here.
      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
         bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register to get service status broadcasts
      if (audioServiceReceiver == null)
      {
         // Receiver for playback broadcasts from the service; it ignores everything unless the
         // service holds a playlist matching this activity's.
         IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
         filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
         filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
         filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

      // Register to get ringtone broadcasts
      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null)
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }

      // Register to get broadcasts from playlist manager
      if (playlistManagerReceiver == null)
      {
         // Manager results carry the Audio525841 prefix, matching the manager class used for load,
         // save and expand requests.
         IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

      // Usually runs before the service is connected, so it shows the stopped state;
      // onServiceConnected calls it again once audioService is set.
      refreshPlaybackUi();
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Stores the first fully visible row, the playback state and the current track each time the
      // activity leaves the foreground.
      saveListIndex();

      retainingInstance = false;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
      // expansion and a SAVED status reloads the file with the 24-hour limit; other statuses do
      // nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();
         PlaylistStatus status = Audio525841_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
            expandPlaylist();
         else if (status == PlaylistStatus.SAVED)
            loadPlaylist(MAX_PLAYLIST_REQUEST_AGE * 60 * 60 * 1000);
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // The playlist is handed to the manager only when no save or expansion is already running,
      // so the manager's shared playlist slot is not overwritten while it works.
      if (playlistExpandable && !Audio525841_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Background cache reconciliation is cancelled; its onPostExecute checks isCancelled and
      // then does nothing.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Both flags reset so the next onStart binds again; audioService keeps its reference until
      // onDestroy.
      if (serviceBound)
      {
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      // Unregister for service status broadcasts
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister for ringtone broadcasts
      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      // Unregister for playlist manager broadcasts
      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Nulling these forces fresh lookups; a null trackTitleView also lets refreshPlaybackUi
      // replace the title with the service's now-playing text.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh progress and clears startProgressWhenReady, so a later menu creation
      // does not expand it again.
      hideRefreshMenu();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onDestroy()
   {
      // The running metadata fetch is cancelled and forgotten, and the blink timer stopped, before
      // the base class tears the activity down.
      if (metadataTask != null)
      {
         metadataTask.cancel(true);
         metadataTask = null;
      }

      pendingItem = null;
      progressBlinker.stop();
      audioService = null;

      super.onDestroy();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Written only when a fetch is pending; onCreate reads a missing key as null, meaning no
      // fetch to resume.
      if (pendingItem != null)
         savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);

      savedInstanceState.putString(BAD7HTML_KEY, lastBadHtml);

      savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

      // The dialog's scroll offset is captured only while it is showing; on restore a missing key
      // yields 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
         }
      }

      savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
      savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
      savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
      savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
      savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
      savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

      savedInstanceState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
      savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
      savedInstanceState.putBoolean(EXPANDABLE_KEY, playlistExpandable);

      savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }
   //endregion

   // region Permissions
   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      // The request codes are the context menu ids, so the granted code picks the ringtone type;
      // the track index was stored in permissionTrackIndex before the request was made.
      switch (requestCode)
      {
      case CONTEXT_MENU_RINGTONE:
         // grantResults can be empty when the request is interrupted, hence the length check
         // before reading the first entry.
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
         break;

      case CONTEXT_MENU_NOTIFICATION_SOUND:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
         break;

      case CONTEXT_MENU_ALARM_SOUND:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
         break;

      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // Pending permission state is cleared after any result, granted or refused.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // The result code is not consulted: after returning from the system write-settings screen
      // the permission is checked again directly.
      if (requestCode == REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS)
      {
         if (canWriteSettings())
         {
            // With write access granted the chain continues to the storage permission step for the
            // stored action and track.
            if (permissionRequestCode != -1 && permissionTrackIndex != -1)
               requestStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
         }
         else
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   //endregion

   //region Click processing
   private static final int CONTEXT_MENU_INFO = 6;
   /**
    * Context menu ids used as menu group ids, while the item id carries the row position. The
    * ringtone, notification and alarm ids double as runtime permission request codes.
    */
   private static final int CONTEXT_MENU_RINGTONE = 1;
   private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
   private static final int CONTEXT_MENU_ALARM_SOUND = 3;
   private static final int CONTEXT_MENU_SHARE = 4;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_ADD_QUEUE = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_RESET = 18;
   private static final int CONTEXT_MENU_CACHE = 11;
   private static final int CONTEXT_MENU_DOWNLOAD_CACHE = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_DELETE_CACHE = 19;
   /**
    * Request code for the system write-settings screen, matched in onActivityResult.
    */
   private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;
   int defaultTitleId = -1;
   /**
    * Pending ringtone action and track index while permissions are requested, -1 when nothing is
    * pending; set before asking and reset when the chain ends or is refused.
    */
   private int permissionRequestCode = -1;
   private int permissionTrackIndex = -1;
   private PlayerType playerType = PlayerType.STREAM;
   private Toast toast = null;
   /**
    * Initial control colours; applyTheme overwrites both during onCreate.
    */
   private int highlightColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * Feature switches checked both when the context menu is built and again when an item is
    * selected.
    */
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareInMenu = true;

   /**
    * Lower-cases the fixed word, so the prefix is "audio_event".
    */
   private static String getEventPrefix()
   {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0)
         return;

      playTrack(position);

      String eventPrefix = getEventPrefix();
      String activityTitle = getActivityTitleForAnalytics();
   }

   @Override
   public void onClick(View v)
   {
      if (v == null)
         return;

      switch (v.getId())
      {
      case R.id.play:
         // The local playlist is handed to the service first so the index in the intent refers to
         // this list; startPosition 0 plays from the start of the track.
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Without a playlist the service is asked for track 0.
            if (playlist != null)
               intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            else
               intent.putExtra(EXTRA_TRACK_INDEX, 0);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);

            // The bound connection only gives access to the service object; the play action itself
            // is delivered through startService.
            startService(intent);

            String eventPrefix = getEventPrefix();
            String activityTitle = getActivityTitleForAnalytics();
         }
         break;

      case R.id.pause:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;

      case R.id.stop:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         break;

      case R.id.prev:
         // When the service holds this playlist it moves the track itself; otherwise only the
         // local cursor moves and the list is redrawn to mark the new current row, with nothing
         // started.
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         break;

      case R.id.next:
         if (isPlayingCurrentPlaylist())
         {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else
         {
            if (playlist != null)
            {
               // MANUAL is passed as the advance reason, as for a user skip; the service path uses
               // its own next action instead.
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         break;

      case R.id.indicator_shuffle:
         {
            // Any mode other than SEQUENTIAL is treated as on, so each tap lands on SHUFFLE or
            // SEQUENTIAL and shows the matching toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         }
         break;

      case R.id.indicator_repeat:
         {
            // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
            // showing a toast for the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;

            case OFF:
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               break;

            case ONE_TRACK:
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               break;

            default:
               break;
            }
         }
         break;
      }
   }
   //endregion

   //region ListView
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // An invalid position leaves the menu empty.
      if (playlist == null || !playlist.isValidIndex(position))
         return;

      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
         // Each entry is added with the row position as item id so onContextItemSelected can find
         // the track again; the group id selects the action.
         menu.setHeaderTitle(item.title);

         menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Ringtone is offered only on devices with a phone radio; notification and alarm sounds do
      // not need one.
      if (ringtoneMenuEnabled && hasTelephony())
         menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

      if (notificationMenuEnabled)
         menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

      if (alarmMenuEnabled)
         menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

      if (shareMenuEnabled)
         menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id holds the track position; -1 means the item was not built by
      // onCreateItemContextMenu and is passed to the base class.
      int index = item.getItemId();

      if (index == -1)
         return super.onContextItemSelected(item);

      Intent intent;
      String eventPrefix;
      String activityTitle;

      // The group id picks the action; the item id is the track position set in
      // onCreateItemContextMenu.
      switch (item.getGroupId())
      {
      case CONTEXT_MENU_INFO:
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
               // The item must be stored before showDialog, because the progress dialog's prepare
               // step reads pendingItem to start the fetch.
               pendingItem = selectedItem;
               showDialog(MESSAGE_DIALOG);
            }
         }
         break;

      case CONTEXT_MENU_RINGTONE:
         // Setting a sound is a chain: on API 23 and later write-settings access comes first
         // through the system screen, then the storage runtime permission, then setAsRingtone;
         // each step stores the action and index so the next one can resume.
         if (ringtoneMenuEnabled)
         {
            if (canWriteSettings())
               requestStoragePermissionAndSet(CONTEXT_MENU_RINGTONE, index);
            else
               requestSettingsPermissionAndSet(CONTEXT_MENU_RINGTONE, index);
         }
         break;

      case CONTEXT_MENU_NOTIFICATION_SOUND:
         if (notificationMenuEnabled)
         {
            if (canWriteSettings())
               requestStoragePermissionAndSet(CONTEXT_MENU_NOTIFICATION_SOUND, index);
            else
               requestSettingsPermissionAndSet(CONTEXT_MENU_NOTIFICATION_SOUND, index);
         }
         break;

      case CONTEXT_MENU_ALARM_SOUND:
         if (alarmMenuEnabled)
         {
            if (canWriteSettings())
               requestStoragePermissionAndSet(CONTEXT_MENU_ALARM_SOUND, index);
            else
               requestSettingsPermissionAndSet(CONTEXT_MENU_ALARM_SOUND, index);
         }
         break;

      case CONTEXT_MENU_SHARE:
         if (shareMenuEnabled)
         {
            intent = null;
            if (playlist != null)
            {
               AudioItem selectedItem = playlist.getItem(index);
               if (selectedItem != null)
               {
                  String itemInfo = describeItem(selectedItem);
                  // Fall back to the app title
                  if (itemInfo.length() == 0)
                     itemInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));

                  // The description is shared as plain text through ACTION_SEND.
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, itemInfo);
               }
               else
               {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
               startActivity(intent);
         }
         break;

      case CONTEXT_MENU_PLAY:
      case CONTEXT_MENU_ADD_QUEUE:
         // Playing and queueing both start the chosen track at once through playTrack.
         playTrack(index);

         eventPrefix = getEventPrefix();
         activityTitle = getActivityTitleForAnalytics();
         break;

      case CONTEXT_MENU_PAUSE:
         if (audioService != null && playlist != null)
         {
            // Pause and stop act only when the row is the service's current track in a matching
            // playlist; auto-resume is switched off before the action is sent.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

      case CONTEXT_MENU_STOP:
         if (audioService != null && playlist != null)
         {
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);

               intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         break;

      case CONTEXT_MENU_RESET:
         if (audioService != null && playlist != null)
         {
            // Reset rewinds the service when the row is its current track, and records size 0 for
            // the row's URI when the cache service is bound; the list is redrawn when either
            // happened.
            boolean stop = false;
            boolean needUpdate = false;
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
            {
               stop = true;
               needUpdate = true;
            }
            else if (audioCacheService != null)
            {
               needUpdate = true;
            }

            if (stop)
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               audioService.seekTo(0);
            }

            if (audioCacheService != null)
               audioCacheService.setItemSize(playlist.getUri(index), 0);

            if (needUpdate)
            {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
         }
         break;

      case CONTEXT_MENU_CACHE:
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(index);
            // Only downloadable items that are not live streams can be cached.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
            {
               String title;
               // Each PendingIntent gets its own request code from RequestCodes.next, so the play
               // intent and the nested load intent stay separate PendingIntents instead of being
               // matched to existing ones with the same code.
               int reqCode = RequestCodes.next();
               Playlist pl = playlist;
               title = selectedItem.title;
               // The play intent, wrapped in a PendingIntent, is given to the cache service as the
               // autoplay action; it carries the track index, playlist id, manager prefix, title
               // and a PendingIntent for loading the saved playlist file.
               Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra(EXTRA_TRACK_INDEX, index);
               playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
               if (pl != null)
                  playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", pl.id);
               playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525841_PlaylistManager.getActionPrefix());
               if (title != null && !title.isEmpty())
                  playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
               Intent loadIntent = Audio525841_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
               playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

               PendingIntent pendingIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
               if (pendingIntent != null)
               {
                  // With the cache service bound the download is requested directly; otherwise the
                  // service is started with a DOWNLOAD intent carrying the same PendingIntent.
                  if (audioCacheService != null)
                  {
                     audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                  }
                  else
                  {
                     intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                     intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                     intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", pendingIntent);
                     startService(intent);
                  }

                  eventPrefix = getEventPrefix();
                  activityTitle = getActivityTitleForAnalytics();
               }
               else
               {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;

      // Same item checks as caching, but the download is requested without an autoplay action.
      case CONTEXT_MENU_DOWNLOAD_CACHE:
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
            {
               if (audioCacheService != null)
               {
                  audioCacheService.download(selectedItem.uri);
               }
               else
               {
                  intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                  intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
         }
         break;

      case CONTEXT_MENU_CANCEL_DOWNLOAD:
         // Cancelling needs a bound cache service; without one nothing happens.
         if (playlist != null && audioCacheService != null)
         {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
               audioCacheService.cancelDownload(selectedItem.uri);
         }
         break;

      // Deletion goes through the bound service or, when unbound, through a DELETE intent to
      // AudioCacheService.
      case CONTEXT_MENU_DELETE_CACHE:
         if (playlist != null)
         {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null)
            {
               if (audioCacheService != null)
               {
                  audioCacheService.deleteItem(selectedItem.uri);
               }
               else
               {
                  intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                  startService(intent);
               }
            }
         }
         break;

      default:
         return super.onContextItemSelected(item);
      }

      // Every group handled above reports true, even when its checks stopped it from acting.
      return true;
   }
   //endregion

   //region Option menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      if (shareInMenu)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            int icon = R.drawable.ic_share_black_24dp;
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(icon);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      // The refresh item stays only for expandable playlists; its reference is kept for
      // showRefreshMenu and hideRefreshMenu, and a progress request made before the menu existed
      // is applied now.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
            showRefreshMenu();
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Radio items are checked to match the current modes each time the menu opens.
      MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenu != null)
      {
         SubMenu subMenu = shuffleMenu.getSubMenu();
         if (subMenu != null)
         {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            MenuItem shuffleModeMenuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleModeMenuItem != null)
               shuffleModeMenuItem.setChecked(true);
         }
      }

      MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
      if (repeatMenu != null)
      {
         SubMenu subMenu = repeatMenu.getSubMenu();
         if (subMenu != null)
         {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // OFF is the default, so any mode without its own case checks the OFF item.
            int menuId = R.id.repeat_mode_off;
            switch (repeatMode)
            {
            case ONE_TRACK:
               menuId = R.id.repeat_mode_single;
               break;

            case ALL_TRACKS:
               menuId = R.id.repeat_mode_all;
               break;

            default:
               break;
            }

            MenuItem repeatModeMenuItem = subMenu.findItem(menuId);
            if (repeatModeMenuItem != null)
               repeatModeMenuItem.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;

      Intent intent;
      String eventPrefix;
      String activityTitle;
      String toastMsg;

      switch (item.getItemId())
      {
      // The shuffle items leave handled false, so the base class also receives the selection; no
      // toast is shown for menu changes.
      case R.id.shuffle_mode_on:
         toastMsg = null;
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMsg);
         break;

      case R.id.shuffle_mode_off:
         toastMsg = null;
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMsg);
         break;

      // Repeat items act only with a playlist; without one they fall through to the base class.
      case R.id.repeat_mode_off:
         if (playlist != null)
         {
            toastMsg = null;
            setRepeatMode(Playlist.RepeatMode.OFF, toastMsg);
            handled = true;
         }
         break;

      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            toastMsg = null;
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMsg);
            handled = true;
         }
         break;

      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            toastMsg = null;
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMsg);
            handled = true;
         }
         break;

      case R.id.stop:
         if (audioService != null)
         {
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;

      // The list scrolls to the current row; only without one does the toast say so.
      case R.id.goto_current_track:
         if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
            layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
         else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;

      case R.id.share:
         String itemInfo = "";
         String title;
         AudioItem ai;
         // A prepared service supplies the now-playing text and, for a shareable item, its URI;
         // for a title "Song" the text is listening_to formatted with "Song", then a space and the
         // URI.
         if (audioService != null && audioService.isPrepared())
         {
            title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
               itemInfo = getString(R.string.listening_to, title);
            ai = audioService.getCurrentItem();
            if (ai != null && ai.isShareable())
            {
               if (itemInfo.length() > 0)
                  itemInfo += " ";
               itemInfo += ai.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // Without a prepared service the playlist's current item is described by describeItem
            // instead.
            ai = playlist.getCurrentItem();
            itemInfo = describeItem(ai);
         }

         // Fall back to the app title
         if (itemInfo.length() == 0)
            itemInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
         intent = new Intent(Intent.ACTION_SEND);
         intent.setType("text/plain");
         intent.putExtra(Intent.EXTRA_TEXT, itemInfo);

         startActivity(intent);

         handled = true;
         break;

      case R.id.refresh:
         // The scroll position is saved before expanding, and expansion rebuilds the playlist from
         // the resource arrays while the refresh progress shows.
         saveListIndex();

         expandPlaylist();

         eventPrefix = getEventPrefix();
         activityTitle = getActivityTitleForAnalytics();
         handled = true;
         break;
      }

      // Items not handled here go to the base class.
      return (handled ? handled : super.onOptionsItemSelected(item));
   }
   //endregion

   //region Dialogs
   AudioItem pendingItem;
   /**
    * Running metadata fetch; cancelled from the progress dialog and in onDestroy, and cleared by
    * showTrackInfo.
    */
   CancellableTask metadataTask;
   /**
    * URL compared by isNewUrl; saved and restored with instance state.
    */
   volatile String lastBadHtml;
   /**
    * True while the track info dialog is shown; OK and cancel clear it, and it is saved with
    * instance state.
    */
   boolean showingTrackInfo;
   private boolean playlistExpandable;
   private boolean autoPlayPending;
   private int autoPlayTrack = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
   /**
    * Created with the activity on the main thread, so posted runnables run there; used to move
    * dialog work out of onPrepareDialog and to apply metadata results.
    */
   private final Handler handler = new Handler();

   /**
    * Managed dialogs: each id is created once and reused until removeDialog discards it.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;

      switch (id)
      {
      case TRACK_INFO_DIALOG:
         LayoutInflater factory = LayoutInflater.from(this);
         // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
         // fields and scroll view.
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);

         dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int whichButton)
               {
                  // Both closing paths clear the flag, so an instance state saved afterwards does
                  // not record the dialog as showing.
                  showingTrackInfo = false;
               }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            })
            .create();
         break;

      case MESSAGE_DIALOG:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Cancelling acts only while a task exists; removeDialog drops the dialog so the
               // next showDialog creates a fresh one and runs prepare again.
               if (metadataTask != null)
               {
                  metadataTask.cancel(true);
                  metadataTask = null;
                  pendingItem = null;

                  removeDialog(MESSAGE_DIALOG);
               }
            }
         });
         break;

      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Runs on each showDialog, after onCreateDialog for a new dialog and before showing a reused
    * one.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      switch (id)
      {
      case TRACK_INFO_DIALOG:
         // Fields are filled only while showingTrackInfo is set; each optional section (artist,
         // album, year, stream status, description) shows its heading, divider and text when its
         // value is non-empty and hides all three otherwise.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView textView;
            View lineView;
            View headingView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (headingView != null)
                  headingView.setVisibility(View.VISIBLE);
               if (lineView != null)
                  lineView.setVisibility(View.VISIBLE);
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  // Posting defers the scroll until after the pending layout pass, when the
                  // content height is known, so the saved offset in trackInfoScrollY can be
                  // reached.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     scrollView.post(
                        new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        }
                     );
                  }
               }
            }
            else
            {
               if (headingView != null)
                  headingView.setVisibility(View.GONE);
               if (lineView != null)
                  lineView.setVisibility(View.GONE);
               if (textView != null)
                  textView.setVisibility(View.GONE);
            }
         }
         break;

      case MESSAGE_DIALOG:
         {
            // The fetch starts in prepare, so each showDialog(MESSAGE_DIALOG) with a pending item
            // launches at most one task.
            final AudioItem item = pendingItem;
            if (item != null)
            {
               // Live streams are queried only when their URL differs from lastBadHtml; a
               // repeat request for the same URL shows the dialog with empty metadata.
               if (item.type.isLiveStream())
               {
                  if (isNewUrl(item.uri))
                  {
                     pendingItem = item;
                     // The listener receives the results and calls back into this activity, which
                     // ends in the track info dialog.
                     ShoutcastMetadataTask.DownloadListener callback = new Audio525841StreamInfoListener(this, item);

                     ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                     metadataTask = task;
                     task.execute(item.uri);
                  }
                  else
                  {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else
               {
                  pendingItem = item;
                  MetadataListener callback = new Audio525841TagsListener(this, item);

                  // Assets are opened by file descriptor; the playlist folder is prepended when
                  // set, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                  if (item.isAsset())
                  {
                     AssetMetadataTask task = new AssetMetadataTask(callback);
                     metadataTask = task;
                     try
                     {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                           fileName = folder + "/" + fileName;
                        task.execute(getAssets().openFd(fileName));
                     }
                     catch (IOException e)
                     {
                        // On a failed open the state is cleared and an empty info dialog is shown;
                        // the work is posted so the dialog is removed after the current prepare
                        // call has finished.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                           handler.post(
                              new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    removeDialog(MESSAGE_DIALOG);
                                    showTrackInfo(item, TrackInfo2.empty());
                                 }
                              }
                           );
                        }
                     }
                  }
                  else
                  {
                     // Any other item is fetched remotely by its URI.
                     RemoteMetadataTask task = new RemoteMetadataTask(callback);
                     metadataTask = task;
                     task.execute(item.uri);
                  }
               }
            }
            else
            {
               if (handler != null)
               {
                  // Without a pending item the dialog is closed and an error toast shown, again
                  // deferred out of the prepare call.
                  handler.post(
                     new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           removeDialog(MESSAGE_DIALOG);
                           Toast.makeText(Audio525841.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     }
                  );
               }
            }
         }
         break;
      }
   }

   /**
    * False for a null URL or one equal to lastBadHtml; with lastBadHtml null any non-null URL
    * counts as new.
    */
   private boolean isNewUrl(String url)
   {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Clears the task state at once and posts the dialog swap through the handler to the main
    * thread; Handler.post accepts calls from any thread.
    */
   void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
   {
      metadataTask = null;
      pendingItem = null;
      if (handler != null)
      {
         handler.post(
            new Runnable()
            {
               @Override
               public void run()
               {
                  // Hide the progress dialog
                  removeDialog(MESSAGE_DIALOG);

                  final String EOL = System.getProperty("line.separator");
                  String shoutcastText;

                  // Null or the shared empty info gives the plain track title and no stream
                  // section; the identity comparison relies on TrackInfo2.empty() returning one
                  // instance.
                  if (trackInfo == null || trackInfo == TrackInfo2.empty())
                  {
                     trackInfoTitle = item.title;
                     shoutcastText = "";
                  }
                  else
                  {
                     // A non-empty song title follows the track title after a blank line, giving
                     // "Track", an empty line, then "Song".
                     trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + EOL + EOL + trackInfo.getSongTitle() : item.title;
                     // A non-zero status reads as online; listener counts, peak, maximum and
                     // bitrate follow, one per line.
                     shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;
                     shoutcastText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + EOL;
                     shoutcastText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + EOL;
                     shoutcastText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + EOL;
                     shoutcastText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                  }

                  trackInfoShoutcast = shoutcastText;
                  // Artist, album and year are cleared so onPrepareDialog hides those sections;
                  // the description comes from the item itself.
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = item.description;
                  // A newly shown dialog starts scrolled to the top.
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;

                  showDialog(TRACK_INFO_DIALOG);

                  isNewUrl(item.uri);
               }
            }
         );
      }
   }

   // The track-info callbacks do in these steps what showTrackInfo does inline.
   void clearTrackInfo()
   {
      metadataTask = null;
   }

   void prepareTrackInfoDialog()
   {
      pendingItem = null;
   }

   void updateTrackInfoViews()
   {
      trackInfoScrollY = 0;
   }
   //endregion

   // region Playlist
   private void loadPlaylist(long maxAge)
   {
      // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
      // receiver start an expansion.
      Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.action.LOAD", null, this, Audio525841_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   private void expandPlaylist()
   {
      // The expansion request goes through the application context; the manager's shared slot
      // receives a playlist built without tracks, carrying only id, source, modes and owner class.
      Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525841_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = PLAYLIST_KEY;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();

      // Hand the playlist to the manager for expanding
      Audio525841_PlaylistManager.setCurrentPlaylist(builder.build());

      // The manager gets resource ids rather than the arrays, with SAVE_AFTER_EXPANDING so the
      // expanded result is written to PLAYLIST_FILENAME.
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525841_track_files);
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525841_track_titles);
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525841_track_descriptions);
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525841_track_types);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
      intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(intent);

      // Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshMenu();
   }

   private void savePlaylist()
   {
      // The intent carries only the file name; the playlist reaches the manager through its shared
      // slot, which is filled before the service is started.
      Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.action.SAVE", null, this, Audio525841_PlaylistManager.class);
      intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

      // Set the playlist so it can be saved
      Audio525841_PlaylistManager.setCurrentPlaylist(playlist);

      startService(intent);
   }

   // Keeps the service's current track in the new playlist and hands the playlist to the service
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist svcPlaylist = audioService.getPlaylist();
         if (svcPlaylist != null)
         {
            Playlist.validate();
            // Callers pass the playlist field itself, so this compares the service's playlist with
            // the new one; when they differ and the service's list does not match the new one, the
            // method ends and the service keeps its own list.
            if (!svcPlaylist.equals((Object) playlist))
            {
               if (!svcPlaylist.matches(newPlaylist))
                  return;

               // The service's current index is used only when the item at that index is the one
               // it is playing; otherwise the playing item is searched in the new list, first as
               // an item and then by URI.
               int index = svcPlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null)
                  {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1)
                        index = newPlaylist.indexOfUri(currentItem.uri);
                  }
                  else
                  {
                     index = -1;
                  }
               }

               // Example: the service plays item X at its index 3 and the new list holds X at 5,
               // so the new list's current index becomes 5; an index of -1 leaves the new list's
               // index unchanged.
               if (newPlaylist.isValidIndex(index))
                  newPlaylist.setCurrentIndex(index);
            }

            // Playback state is copied so the new list carries the service's state.
            newPlaylist.playbackState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Computed before the playlist field is replaced, so it compares the service's list
            // with the old local one.
            boolean updateService = (audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The loaded playlist is read from the manager's shared slot, not from the intent.
            Playlist pl = Audio525841_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               // Modes from preferences override whatever the saved file held.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               // The loaded playlist is handed straight back to the manager to be saved.
               savePlaylist();

               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
               refreshPlaybackUi();

               // A paused service on this playlist gets the blinking time display.
               if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
               {
                  if (progressBlinker != null)
                     progressBlinker.start();
               }
            }
         }
         else if ("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Without a usable saved file the playlist is rebuilt from the resource arrays.
            expandPlaylist();
         }
         else if ("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            boolean updateService = (audioService != null &&
               (audioService.getPlaylist() == null ||
               audioService.getPlaylist().matches(playlist)));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist pl = Audio525841_PlaylistManager.getCurrentPlaylist();
            if (pl != null)
            {
               playlist = pl;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIndicator(getShuffleMode());
               updateRepeatIndicator(getRepeatMode());

               if (updateService)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The refresh progress is hidden whether or not a playlist came back.
            hideRefreshMenu();
         }
         else if ("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
            // Playlist file was saved
         }
         else if ("com.privator.med_abdelmutalib.Audio525841.PlaylistManager.broadcast.ERROR".equals(action))
         {
            String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               // valueOf throws IllegalArgumentException for a status name it does not know; only
               // ERROR_EXPANDING changes the UI, by hiding the refresh progress.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
               case ERROR_EXPANDING:
                  hideRefreshMenu();
                  break;

               default:
                  break;
               }
            }
         }
      }
   }
   // endregion

   // region User Interface
   private boolean titleBlinkOn = false;

   /**
    * Display rotation captured in onCreate; -1 until then.
    */
   private int displayRotation = -1;

   /**
    * Each tick flips the current-time view between visible and invisible; it starts when playback
    * is paused, and stopTitleBlink ends it with the view visible.
    */
   private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

            titleBlinkOn = !titleBlinkOn;
         }
      }
   });
   /**
    * Reschedules itself every 1000 ms on the seek bar while the service is playing; it stops once
    * playback stops or onStop nulls seekBar.
    */
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();
               String timeString;
               // -1 means the service reports no position; the label then reads "0:00".
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeString = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(position);
                  timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
         }
      }
   };

   private void refreshPlaybackUi()
   {
      // The seek bar is looked up on each call because onStop clears the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null)
      {
         // Seeking is enabled only when the service holds this activity's playlist.
         if (audioService != null && isPlayingCurrentPlaylist())
         {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
               // Duration and position share units, and TimeFormatter turns both into labels.
               seekBar.setMax(audioService.getDuration());
               // The title is replaced by the service's text only when no title view has been
               // fetched, no status is stored, or the status is the no_track placeholder.
               if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                  setTrackTitle(audioService.getNowPlayingText());

               int position = audioService.getPosition();
               String timeString;
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  timeString = TimeFormatter.format(position);
               }
               else
               {
                  seekBar.setProgress(0);
                  timeString = "0:00";
               }
               setCurrentTimeText(timeString);
               position = audioService.getDuration();
               setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

               // Starts the once-a-second progress loop while playing.
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
               seekBar.setProgress(0);
            }

            // The listener is set again on each refresh; a user drag seeks the service only while
            // it holds this playlist, and the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  if (fromUser && audioService != null)
                  {
                     if (isPlayingCurrentPlaylist())
                     {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            // When the service is not on this playlist, seek bar, times and buttons reset, the
            // title becomes no_track, blinking stops and rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void refreshAdapter()
   {
      if (recyclerView == null)
         return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525841));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Scrolls to the row saved by saveListIndex, or row 0 when none is stored.
      restoreListIndex();

      // Play a track if requested
      if (playlist != null && audioService != null)
      {
         // A requested track plays only if the service is stopped, or paused on another playlist,
         // so ongoing playback of this list is not interrupted; the request is consumed either
         // way.
         if (autoPlayTrack >= 0)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (autoPlayPending)
         {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
               playTrack(0);
         }
         else
         {
            // With no autoplay request the method ends here.
            return;
         }

         autoPlayPending = false;
      }
   }

   private void playTrack(int position)
   {
      // The local index moves even when nothing can be played.
      if (playlist != null)
         playlist.setCurrentIndex(position);

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is read through the adapter; without an adapter, an item or a service, no play
      // request is sent.
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            // The service receives the local playlist before the intent so the index refers to it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);

            startService(intent);

            // Forces refreshPlaybackUi to take the service's now-playing text as title.
            trackTitleView = null;

            // When not bound, the play intent also serves as the bind intent and the UI refresh
            // follows from onServiceConnected.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               refreshPlaybackUi();
            }
         }
      }
   }

   /**
    * Builds "Title (artist, album, year)" from the non-empty parts: title "Song" with artist "A"
    * and year "1999" gives "Song (A, 1999)", and a shareable item gets a space and its URI
    * appended. Without a title the URI alone is used. The result is always wrapped in the
    * listening_to string.
    */
   private String describeItem(AudioItem item)
   {
      String titleTxt = "";
      if (item != null)
      {
         String aTitle = item.title;
         if (aTitle != null && aTitle.length() > 0)
         {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear)
            {
               titleTxt = aTitle + " (";
               if (hasArtist)
               {
                  titleTxt += artist;
                  if (hasAlbum)
                     titleTxt += ", " + album;
                  if (hasYear)
                     titleTxt += ", " + year;
               }
               else if (hasAlbum)
               {
                  titleTxt += album;
                  if (hasYear)
                     titleTxt += ", " + year;
               }
               else if (hasYear)
               {
                  titleTxt += year;
               }

               titleTxt += ")";
            }
            else
            {
               titleTxt = aTitle;
            }
            if (item.isShareable())
               titleTxt = (titleTxt.length() > 0 ? titleTxt + " " : titleTxt) + item.uri;
         }
         else
         {
            String urlTitle = item.uri;
            if (urlTitle != null && urlTitle.length() > 0)
            {
               titleTxt = item.uri;
            }
         }
      }

      return getString(R.string.listening_to, titleTxt);
   }

   /**
    * Views are looked up lazily and cached; a missing view makes the call do nothing.
    */
   void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(text);
   }

   void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
         totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null)
         totalTimeView.setText(text);
   }

   void setTrackTitle(String title)
   {
      // This keeps the title so it can be restored on orientation change
      statusText = title;

      // This updates the UI if it's there
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(title);
   }

   /**
    * SHUFFLE only tints the current drawable in the highlight colour; SEQUENTIAL and any other
    * mode also reset the shuffle icon and tint it in the secondary colour.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode)
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         int color;
         switch (mode)
         {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = secondaryColor;
            break;

         case SHUFFLE:
            color = highlightColor;
            break;

         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS tints the plain repeat icon in the
    * highlight colour, and OFF or any other mode in the secondary colour.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode)
   {
      ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator == null)
         return;

      switch (mode)
      {
      case ALL_TRACKS:
         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
         indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
         break;

      case OFF:
         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
         break;

      case ONE_TRACK:
         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
         indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
         break;

      default:
         indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
         indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
         break;
      }
   }

   /**
    * Exactly one of the two buttons is visible: pause when the service is playing this playlist,
    * play otherwise.
    */
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      boolean playing = (isPlaying && isPlayingCurrentPlaylist());
      if (playButton == null)
         playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
      {
         if (playing)
            playButton.setVisibility(View.GONE);
         else
            playButton.setVisibility(View.VISIBLE);
      }

      if (pauseButton == null)
         pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
      {
         if (playing)
            pauseButton.setVisibility(View.VISIBLE);
         else
            pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * Despite the name, this only checks that the service holds a playlist matching the local one;
    * a paused or stopped service on the same list also returns true.
    */
   private boolean isPlayingCurrentPlaylist()
   {
      return (audioService != null && playlist != null &&
         playlist.matches(audioService.getPlaylist()));
   }

   /**
    * If the menu exists the refresh item's action view is expanded now; otherwise the request is
    * remembered in startProgressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshMenu()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = (refreshMenuItem == null);
   }

   private void hideRefreshMenu()
   {
      if (refreshMenuItem != null)
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
      startProgressWhenReady = false;
   }

   /**
    * Stops the blink and leaves the time visible; does nothing before the time view has been
    * fetched.
    */
   private void stopTitleBlink()
   {
      if (progressBlinker != null && currentTimeView != null)
      {
         progressBlinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * One Toast is reused, so rapid mode changes replace its text instead of queuing several
    * toasts.
    */
   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * The local playlist is reshuffled when shuffle is turned on; the service's playlist is
    * reshuffled only when there is no local one or its order differs from it, so a shared instance
    * is not shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
   {
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
      if (svcPlaylist != null)
      {
         svcPlaylist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
            (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true))
         {
            svcPlaylist.shuffle();
         }
      }

      updateShuffleIndicator(shuffleMode);

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
            // commit writes synchronously, so the mode is stored before the toast shows.
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0)
         showToast(toastMsg);
   }

   /**
    * The mode goes to the service, the local playlist, the indicator and the preferences, in that
    * order.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
   {
      if (audioService != null)
         audioService.setRepeatMode(repeatMode);

      // Set repeat mode for local playlist as well
      if (playlist != null)
         playlist.repeatMode = repeatMode;

      updateRepeatIndicator(repeatMode);

      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(REPEAT_MODE_KEY, repeatMode.name());
            editor.commit();
         }
      }

      if (toastMsg != null && toastMsg.length() > 0)
         showToast(toastMsg);
   }

   /**
    * An accent of -1 takes the highlight from the toolbar theme's primary text colour, and if the
    * theme has no toolbar style the previous highlight stays. The secondary colour is derived from
    * the same theme with the highlight as fallback. Control icons and labels are then tinted, the
    * two indicators in the secondary colour.
    */
   private void applyTheme(int accentColor)
   {
      if (accentColor == -1)
      {
         int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarStyle != 0)
         {
            Context style = ThemeUtils.createThemedContext(this, toolbarStyle);
            highlightColor = ThemeUtils.getPrimaryTextColor(style);
         }
      }
      else
      {
         highlightColor = accentColor;
      }

      secondaryColor = highlightColor;
      int toolbarStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0)
      {
         Context style = ThemeUtils.createThemedContext(this, toolbarStyle);
         secondaryColor = ThemeUtils.getSecondaryTextColor(style, highlightColor);
      }

      ImageView mediaIcon;

      mediaIcon = (ImageView) findViewById(R.id.play);
      if (mediaIcon != null)
         mediaIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

      mediaIcon = (ImageView) findViewById(R.id.pause);
      if (mediaIcon != null)
         mediaIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

      TextView mediaTextView = (TextView) findViewById(R.id.track_title);
      if (mediaTextView != null)
         mediaTextView.setTextColor(highlightColor);

      mediaTextView = (TextView) findViewById(R.id.time_current);
      if (mediaTextView != null)
         mediaTextView.setTextColor(highlightColor);

      mediaIcon = (ImageView) findViewById(R.id.prev);
      if (mediaIcon != null)
         mediaIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

      mediaIcon = (ImageView) findViewById(R.id.next);
      if (mediaIcon != null)
         mediaIcon.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);

      ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (indicator != null)
         indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      indicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (indicator != null)
         indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

      mediaTextView = (TextView) findViewById(R.id.time_total);
      if (mediaTextView != null)
         mediaTextView.setTextColor(highlightColor);
   }
   //endregion

   //region Service connection
   private ServiceConnection audioServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         // The service is read through the binder's reference; later steps check audioService for
         // null before use.
         ServiceBinder b = (ServiceBinder) binder;
         audioService = (AudioService) b.serviceRef.get();
         serviceBound = true;

         // If we have an audio service, we can initialize UI now
         refreshPlaybackUi();

         if (audioService != null)
         {
            if (isPlayingCurrentPlaylist())
            {
               if (audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  if (progressBlinker != null)
                     progressBlinker.start();
               }
            }
         }

         // Make sure service playlist is same as local
         if (playlist != null &&
            audioService != null)
         {
            // An empty service playlist takes the local one; a matching one replaces the local
            // field so both sides share a single instance and its current index.
            Playlist pl = audioService.getPlaylist();
            if (pl == null || pl.size() == 0)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }
            else
            {
               if (playlist.matches(pl))
               {
                  playlist = pl;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);

                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  PlaylistAdapter localAdapter = (adapter != null ? (PlaylistAdapter) adapter : null);
                  if (localAdapter != null)
                     localAdapter.setPlaylist(pl);
               }
            }

            // Unlike refreshAdapter, the request plays unconditionally here, even over current
            // playback.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);

               // Clear auto play flag so we don't do it again
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         updateShuffleIndicator(getShuffleMode());
         updateRepeatIndicator(getRepeatMode());
      }

      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         serviceBound = false;
      }
   };

   private Playlist.ShuffleMode getShuffleMode()
   {
      // loadShufflePreference supplies SEQUENTIAL when nothing is stored, so the playlist and
      // service fallbacks apply only when it returns null.
      Playlist.ShuffleMode mode = loadShufflePreference();
      return (mode != null ? mode :
         (playlist != null ? playlist.shuffleMode :
         (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL)));
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      // Same order as for shuffle, with OFF as the stored default.
      Playlist.RepeatMode mode = loadRepeatPreference();
      return (mode != null ? mode :
         (playlist != null ? playlist.repeatMode :
         (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF)));
   }

   private Playlist.RepeatMode loadRepeatPreference()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
         // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
         mode = Playlist.RepeatMode.valueOf(modeStr);
      }

      return mode;
   }

   private Playlist.ShuffleMode loadShufflePreference()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeStr);
      }

      return mode;
   }

   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences(PLAYLIST_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
   }

   private void restoreListIndex()
   {
      // getPreferences uses a file private to this activity, separate from getAppPreferences; the
      // index defaults to 0.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }
   }

   private void saveListIndex()
   {
      int listIndex = 0;

      if (layoutManager != null)
      {
         // -1, meaning no row is fully visible, is stored as 0.
         listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1)
            listIndex = 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  // Playback state and current index go to the same file as the list index.
                  editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }
   //endregion

   //region File Operations

   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;

   /**
    * Records the action and track; if storage access is missing it either explains first and asks
    * from the dialog's OK button, or asks directly, and the answer arrives in
    * onRequestPermissionsResult. With access already granted the sound is set at once and the
    * pending state cleared.
    */
   private void requestStoragePermissionAndSet(int menuItem, int index)
   {
      permissionRequestCode = menuItem;
      permissionTrackIndex = index;

      String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
      {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            String rationaleMsg = getString(R.string.file_save_permission_request);
            showPermissionDialog(rationaleMsg, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                  case DialogInterface.BUTTON_POSITIVE:
                     // The stored request code is used here because the dialog outlives this call;
                     // it holds the same menu id as the parameter.
                     ActivityCompat.requestPermissions(Audio525841.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                     break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                     permissionRequestCode = -1;
                     permissionTrackIndex = -1;
                  }
               }
            },
            new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
               }
            });
         }
         else
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, menuItem);
      }
      else
      {
         switch (menuItem)
         {
         case CONTEXT_MENU_RINGTONE:
            setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;

         case CONTEXT_MENU_NOTIFICATION_SOUND:
            setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case CONTEXT_MENU_ALARM_SOUND:
            setAsRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
         }

         permissionRequestCode = -1;
         permissionTrackIndex = -1;
      }
   }

   private boolean canWriteSettings()
   {
      // Before API 23 there is no separate write-settings permission, so it counts as granted.
      boolean canWrite = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
      return canWrite;
   }

   private void requestSettingsPermissionAndSet(int menuItem, int index)
   {
      // Save action so we can process it later
      permissionRequestCode = menuItem;
      permissionTrackIndex = index;

      String rationaleMsg = getString(R.string.write_settings_permission_request);
      showPermissionDialog(rationaleMsg, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               // The package URI opens the settings page for this app; the outcome returns to
               // onActivityResult with REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS.
               intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
               startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
               break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
               permissionRequestCode = -1;
               permissionTrackIndex = -1;
            }
         }
      },
      new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
         }
      });
   }

   /**
    * One click listener serves both buttons and tells them apart by the which argument; cancelling
    * the dialog goes to the cancel listener.
    */
   private void showPermissionDialog(String rationaleMsg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog dialog = new AlertDialog.Builder(this)
         .setMessage(rationaleMsg)
         .setPositiveButton(android.R.string.ok, clickListener)
         .setNegativeButton(android.R.string.cancel, clickListener)
         .setOnCancelListener(cancelListener)
         .create();
      dialog.show();
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
      boolean hasTelephony = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      return hasTelephony;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   /**
    * Checks run in order: mounted external storage, a playlist, a valid item, not a live stream,
    * and for the ringtone type a phone radio; each failure shows its own toast, and success starts
    * SetRingtoneService with the item, folder and type.
    */
   private void setAsRingtone(int index, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
               if (!item.type.isLiveStream())
               {
                  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
                     intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
                     startService(intent);
                  }
               }
               else
               {
                  String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                  Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
         Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to names; any other value throws
    * IllegalArgumentException, and the callers in this class pass only those three.
    */
   private String getRingtoneTypeName(int type)
   {
      int nameId;
      switch (type)
      {
      default:
         throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      case RingtoneManager.TYPE_ALARM:
         nameId = R.string.alarm_sound;
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         nameId = R.string.notification_sound;
         break;
      case RingtoneManager.TYPE_RINGTONE:
         nameId = R.string.ringtone;
         break;
      }

      String name = getString(nameId);
      return name;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   //endregion

   //region Services
   private AudioCacheService audioCacheService;
   /**
    * Reconciliation task; onStop cancels it and clears the field.
    */
   private CacheSyncTask cacheSyncTask;

   private static final String PLAYER_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";

   private boolean cacheBound;
   /**
    * The shared cache file is selected before the activity's own file is merged into it and
    * deleted, so merged entries land in the shared cache.
    */
   private ServiceConnection cacheServiceConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder binder)
      {
         ServiceBinder b = (ServiceBinder) binder;
         audioCacheService = (AudioCacheService) b.serviceRef.get();
         cacheBound = true;

         audioCacheService.selectCache(SHARED_CACHE_FILENAME);
         audioCacheService.mergeAndDeleteCache(METADATA_CACHE_FILENAME);
      }

      @Override
      public void onServiceDisconnected(ComponentName className)
      {
         cacheBound = false;
         metadataRequest = null;
      }
   };

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   /**
    * Runs in the background to bring the cache entry of each playlist item in line with file
    * presence, the two NetworkState checks and the service's playback, returning true when an
    * entry changed so onPostExecute redraws the list.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
   {
      @Override
      protected Boolean doInBackground(Void... unused)
      {
         boolean needUpdate = false;
         if (playlist != null && audioCacheService != null)
         {
            boolean onWifi = NetworkState.isCacheReadable();
            boolean wifiAvailable = NetworkState.isCacheWritable();
            if (audioService != null)
            {
               // Update cache status for locally playing tracks
               boolean isSame = playlist.matches(audioService.getPlaylist());

               // When the service is on another playlist AudioItem.empty() is used as current, so
               // no row counts as the current track.
               AudioItem currentItem = (isSame ? audioService.getCurrentItem() : AudioItem.empty());
               int size = playlist.size();
               for (int i = 0; i < size; ++i)
               {
                  // Cancellation is checked on each item so onStop's cancel ends the loop early.
                  if (isCancelled())
                     break;

                  AudioItem item = playlist.getItem(i);
                  if (item == null)
                     continue;

                  String key = item.uri;
                  boolean isCurrentTrack = item.isSameAs(currentItem);

                  // Check cached files that should not be present
                  if (audioCacheService.hasItem(key))
                  {
                     CacheItem cacheItem = audioCacheService.getItem(key);
                     // Offline-flagged entries lose the flag when the readable check fails or the
                     // file is gone.
                     if (cacheItem.offline)
                     {
                        if (!onWifi || !isCachedFileAvailable(cacheItem.fileName))
                        {
                           audioCacheService.setItemFlag(key, false);
                           needUpdate = true;
                        }
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        // Downloaded entries get the offline flag when readable with the file
                        // present, otherwise their state drops to NONE; either way the list needs
                        // a redraw.
                        if (onWifi && isCachedFileAvailable(cacheItem.fileName))
                           audioCacheService.setItemFlag(key, true);
                        else
                           audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                        needUpdate = true;
                     }

                     CacheItem.CacheState cacheState = cacheItem.state;
                     // Queued downloads are started once the writable check passes, for
                     // downloadable non-stream items only.
                     if (wifiAvailable && cacheState == CacheItem.CacheState.QUEUED)
                     {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                           audioCacheService.download(item.uri);
                     }
                     else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                     {
                        // PLAYING or STREAMING left on any row that is not the service's current
                        // track in this playlist is turned into STOPPED.
                        if (!isSame || !isCurrentTrack)
                        {
                           audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                           needUpdate = true;
                        }
                     }
                  }

                  // The current track mirrors the service: STREAMING or PLAYING while playing,
                  // PAUSED while paused; any other service state skips the update flag.
                  if (isSame && isCurrentTrack)
                  {
                     if (audioService.isPlaying())
                        audioCacheService.setItemState(key, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                     else if (audioService.isPaused())
                        audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                     else
                        continue;

                     needUpdate = true;
                  }
               }
            }
            else
            {
               // Without a service only offline and downloaded entries are reconciled; rows in
               // other states, and offline rows whose file is fine, leave needsUpdate false.
               int size = playlist.size();
               for (int i = 0; i < size; ++i)
               {
                  if (isCancelled())
                     break;

                  AudioItem item = playlist.getItem(i);
                  if (item == null)
                     continue;

                  String key = item.uri;

                  // Check cached files that should not be present
                  boolean needsUpdate = audioCacheService.hasItem(key);
                  if (needsUpdate)
                  {
                     CacheItem cacheItem = audioCacheService.getItem(key);
                     if (cacheItem.offline)
                     {
                        if (!onWifi || !isCachedFileAvailable(cacheItem.fileName))
                           audioCacheService.setItemFlag(key, false);
                        else
                           needsUpdate = false;
                     }
                     else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                     {
                        if (onWifi && isCachedFileAvailable(cacheItem.fileName))
                           audioCacheService.setItemFlag(key, true);
                        else
                           audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                     }
                     else
                     {
                        needsUpdate = false;
                     }
                     if (needsUpdate)
                        needUpdate = true;
                  }
               }
            }
         }

         return needUpdate;
      }

      @Override
      protected void onPostExecute(final Boolean updated)
      {
         if (isCancelled())
            return;

         if (updated && recyclerView != null)
         {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onCancelled()
      {
      }
   }

   /**
    * True only for a non-empty name whose file exists under the cache service's path.
    */
   private boolean isCachedFileAvailable(String fileName)
   {
      return audioCacheService != null && fileName != null && fileName.length() > 0
         && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   //endregion

   //region Toolbar
   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable()
   {
      boolean isReachable = sParentResolver.isParentReachable(this, "material");
      return isReachable;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   protected void setContentView()
   {
      this.setContentView(R.layout.audio_main);
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio525841_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      // Load the banner ad
      LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadBanner(this, layout);
   }
   //endregion

   //region Broadcast Receivers
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         RecyclerView.Adapter adapter;

         // Broadcasts are ignored unless the service's playlist matches the local one.
         if (!isPlayingCurrentPlaylist())
            return;

         if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action))
         {
            String stateText = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
            intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

            // valueOf fails for a missing or unknown STATE extra, so the service must always send
            // a PlaybackState name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
            switch (state)
            {
            // Paused shows the play button and starts the blinking time.
            case Paused:
               updatePlayPauseButtons(false);
               if (progressBlinker != null)
                  progressBlinker.start();
               break;

            // Playing refreshes the whole playback UI, which also restarts the progress loop.
            case Playing:
               refreshPlaybackUi();

               updatePlayPauseButtons(true);

               stopTitleBlink();
               break;

            // Preparing shows the new title and the pause button and rewinds the progress display.
            case Preparing:
               if (audioService != null)
                  setTrackTitle(audioService.getNowPlayingText());
               updatePlayPauseButtons(true);

               stopTitleBlink();

               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");
               break;

            case Stopped:
               // The seek bar is looked up again because onStop may have cleared it.
               if (seekBar == null)
                  seekBar = (SeekBar) findViewById(R.id.seekbar);
               if (seekBar != null)
                  seekBar.setProgress(0);
               setCurrentTimeText("0:00");

               updatePlayPauseButtons(false);

               stopTitleBlink();

               // A real title is blanked on stop; the no_track placeholder is left as it is.
               if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  setTrackTitle("");
               break;

            default:
               break;
            }

            // Rows are redrawn after each state change.
            adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               int seekPosition = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);
               setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder; while the service is stopped and a real
            // title is showing, new text is replaced by an empty title.
            if (text == null || text.length() == 0)
               text = getString(R.string.no_track);
            else if (audioService != null &&
               audioService.getState() == AudioService.PlaybackState.Stopped &&
               statusText != null && !statusText.equals(getString(R.string.no_track)))
               text = "";
            setTrackTitle(text);
         }
         else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action))
         {
            // Error messages replace the track title.
            String errorMsg = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
            if (errorMsg != null)
            {
               setTrackTitle(errorMsg);
            }
         }
      }
   }
   //endregion
}
