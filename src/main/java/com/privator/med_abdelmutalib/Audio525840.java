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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * Implements the adapter's item click and context menu callbacks so the PlaylistAdapter created in
 * refreshAdapter reports row taps and long presses straight back to this activity, which passes
 * itself as both listeners.
 */
public class Audio525840 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id of the application name, -1 until onCreate resolves it through AppInfo; the name
     * is the fallback share text when no track can be described.
     */
    int appNameId = -1;

    /**
     * Primary swatch colour received in onToolbarSwatchReady and painted onto the music controls
     * bar so it matches the toolbar.
     */
    private int toolbarColor;

    // Intent parameters
    private int autoPlayTrack = -1;

    /**
     * Last text put in the track title by setTrackTitle; it is saved across recreation and
     * compared with the no_track string to tell a placeholder from a real status.
     */
    private String statusText;

    /**
     * Service object taken from the binder, null until onServiceConnected and set back to null in
     * onDestroy; most controls silently do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnection.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection callback
     * arrives does not bind twice; onStop clears it together with serviceBound.
     */
    private boolean bindPending = false;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so a null field means that receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered on it, so they only hear broadcasts
     * sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache refresh task; onStop cancels it and drops the reference.
     */
    private MetadataCacheTask cacheTask;

    // Pending ringtone request
    private int pendingRequestCode = -1;
    /**
     * Track index of a sound request waiting on a permission; together with pendingRequestCode (1,
     * 2 or 3) it survives the trip through the settings screen or the permission prompt, and both
     * go back to -1 when the request ends in any way.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new announcement replaces the text of the last one rather
     * than queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors recomputes both colours from the theme or
     * the toolbar swatch.
     */
    private int primaryIconColor = -536870913;
    private int activeIconColor = -536870913;

    // Track info
    private View trackInfoView;
    /**
     * Whether the track info dialog is open; saved so the state survives recreation, and cleared
     * by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info content, captured in onSaveInstanceState only while
     * the dialog shows and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text bound into the track info dialog by onPrepareDialog; any null or empty field hides its
     * heading, rule line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched; non-null while the progress dialog is up, and saved as
     * a Parcelable so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    CancellableTask pendingTask;
    /**
     * Stream uri compared by isNewBadHtml; volatile so a write made on another thread becomes
     * visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Feature switches: each decides whether its context menu entry is added and whether selecting
     * that entry does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is forced onto the action bar; when false it is removed from the
     * options menu.
     */
    private boolean shareOnActionBar = true;
    /**
     * True when the track arrays must be loaded or expanded through the playlist manager rather
     * than built straight into a Playlist.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the service and the playlist are ready; cleared once
     * served.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Playlist rows; its adapter is created once in refreshAdapter and afterwards only given new
     * playlists.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, kept only when needRefresh is set; while it is null, showRefreshAction
     * records the request in progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner was requested before the menu existed; onCreateOptionsMenu starts it as
     * soon as the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;

    /**
     * List shown in the rows; after onServiceConnected adopts the service's list it can be the
     * very object the service plays.
     */
    private Playlist playlist;
    private CacheConnectionHolder serviceHandle;
    private boolean cacheBound;

    /**
     * Views found lazily and cached; onStop and playTrack null some of them so the next use looks
     * them up again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each tick flips the current time view between visible and invisible, making the paused
     * position blink; stopTitleBlink leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared helper the activity asks whether its parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sAndromoHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Display rotation captured at creation, -1 when no display was found.
     */
    private int displayRotation = -1;

    //------------------------------------------------------------------------
    // Analytics support
    //------------------------------------------------------------------------

    private static boolean sDebug = true;

    /**
     * Builds the analytics event name; "Audio" lowercases to "audio", giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525840_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //------------------------------------------------------------------------
    // Activity configuration
    //------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //------------------------------------------------------------------------
    // Context menu
    //------------------------------------------------------------------------

    private String ringtoneTypeName(int type) {
        // Maps the sound type codes 1, 2 and 4 used by setRingtoneOfType to display names; any
        // other code throws IllegalArgumentException, so callers may pass only those three.
        switch(type) {
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            case 1:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative positions are dropped before playTrack could set them as the current index.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int which)
    {
        // The row position is used as every menu item's id, so onContextItemSelected reads the
        // track from getItemId and the action from the group id; positions outside the playlist
        // get no menu entries.
        if (playlist != null && playlist.isValidIndex(which)) {

            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row holds an item whose metadata can be
                // fetched.
                menu.add(6, which, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Only allow ringtone sets on devices with phones
            if (ringtoneEnabled && isNotPhone()) {
                menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist position set in onCreateItemContextMenu; -1 means the
        // item did not come from that menu and nothing here applies.
        int index = item.getItemId();
        if (index != -1) {
            // Dispatches on group id; each group corresponds to one kind of action offered on the
            // row menu.
            switch (item.getGroupId()) {
                case 1:
                    // Set ringtone
                    if (ringtoneEnabled) {
                        // If system settings can already be written, go straight to the storage
                        // permission step; otherwise first ask the user to allow changing
                        // settings, which returns through onActivityResult with request code 50.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        }
                        else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        }
                        else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case 3:
                    // Set alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        }
                        else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        // Stays null when no item can be described, so no share activity is
                        // started after an error toast.
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // describeItem gives title, artist, album and year text plus the
                                // uri of a shareable item, wrapped in the listening_to string.
                                String shareText = describeItem(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancel a download
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Cancelling needs the bound cache service; without it this entry does
                            // nothing.
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 11:
                    // Download to the cache and play when ready
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Two fresh request codes keep the play and playlist-load
                            // PendingIntents apart, because PendingIntent reuses an existing one
                            // when the intent and request code match even if the extras differ.
                            int requestCode = RequestCodes.next();
                            Playlist listToCache = playlist;
                            String itemTitle = selectedItem.title;
                            // Play request that the cache service fires once the download
                            // finishes; the track index, playlist id, manager prefix and title let
                            // the service start exactly this track.
                            Intent serviceRequest = new Intent(
                                    "com.privator.med_abdelmutalib.audio.action.PLAY", null,
                                    this, AudioService.class);
                            serviceRequest.putExtra(
                                    "com.privator.med_abdelmutalib.extra.TRACK_INDEX",
                                    index);
                            serviceRequest.putExtra(
                                    "com.privator.med_abdelmutalib.extra.PLAYER_TYPE",
                                    0);
                            if (listToCache != null) {
                                serviceRequest.putExtra(
                                        "com.privator.med_abdelmutalib.extra.PLAYLIST_ID",
                                        listToCache.id);
                            }
                            serviceRequest.putExtra(
                                    "com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525840_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceRequest.putExtra(
                                        "com.privator.med_abdelmutalib.extra.TITLE",
                                        itemTitle);
                            }

                            // Lets the service reload the playlist
                            Intent loadIntent = Audio525840_PlaylistManager
                                    .createLoadIntent(this,
                                            "Audio525840_playlist.json");
                            // Passed as a PendingIntent so the service itself can start the
                            // playlist manager's load of the same JSON file.
                            serviceRequest.putExtra(
                                    "com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            // A null result means no play request can be attached, and the user
                            // gets an error toast instead of a download.
                            PendingIntent pendingNotifyIntent = PendingIntent.getService(
                                    this, requestCode, serviceRequest, 0);
                            if (pendingNotifyIntent != null) {
                                // Uses the bound cache service directly when available; otherwise
                                // starts it with a DOWNLOAD intent holding the same uri, autoplay
                                // flag and play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(
                                            selectedItem.uri, false, true,
                                            pendingNotifyIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.privator.med_abdelmutalib.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra(
                                            "com.privator.med_abdelmutalib.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT",
                                            pendingNotifyIntent);
                                    startService(cacheIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 6:
                    // Get track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Stored before showDialog(3) because onPrepareDialog reads
                            // pendingItem to choose and start the metadata task.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Both groups simply play the chosen row, like a tap.
                case 14:
                case 15:
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause here, and stop below, act only when the service plays this very
                        // list and the row is its current track; any other row is ignored.
                        boolean playlistValid = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (playlistValid) {
                            // The start position is reset and auto resume turned off before the
                            // pause intent reaches the service.
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIt = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIt);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playlistValid = (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index));
                        if (playlistValid) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIt = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIt);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Records whether the row changed so the list is redrawn afterwards.
                        boolean playlistValid = false;
                        // For the current track of the playing list this seeks back to 0 and
                        // zeroes the cached size; for any other row only the cached size is
                        // zeroed, which needs the cache service.
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            playlistValid = true;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(
                                        playlist.getUri(index), 0);
                            }
                        }
                        else if (cacheService != null){
                            cacheService.setItemSize(
                                    playlist.getUri(index), 0);
                            playlistValid = true;
                        }
                        if (playlistValid) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 12:
                    // Add the file to the cache without playing it
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are cached.
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            Intent cacheIntent;
                            // Direct call when the cache service is bound; otherwise a DOWNLOAD
                            // intent with AUTOPLAY false, so nothing plays when the download
                            // finishes.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            }
                            else {
                                cacheIntent = new Intent(
                                        "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 19:
                    // Remove an item from the cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Deletion goes through the bound service when present, or through a
                            // DELETE intent that starts the service.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.privator.med_abdelmutalib.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not handled here are left to the superclass.
                    return super.onContextItemSelected(item);
            }
        }
        // Consume event if we got an index
        return (index != -1) || super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before anything that might register receivers or broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525840_activity_title);

        //
        // Connect and set up the activity here
        //

        ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls stub is inflated with NO_ID so the inflated layout keeps its own id; a
        // failed inflate hides the stub.
        if (playerStub != null) {
            // Fix up the playlist layout
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up after the stub is inflated so controls from the inflated layout
        // can be found; each listener is attached only when the view exists.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that content changes do not alter its own size, so it can skip
        // full relayouts.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find the application's name
        if (appNameId == -1) {
            // Resolved once; an id already set is not looked up again.
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore any saved settings here
        boolean gettingMetadata = false;
        // Saved state is restored here rather than in onRestoreInstanceState so the values are
        // known before the playlist is loaded below.
        if (savedInstanceState != null) {
            // Restore saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a metadata fetch was running before recreation, which
            // forces a fresh playlist load below.
            gettingMetadata = (pendingItem != null);

            // Restore track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore any dynamic UI
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status back into the title view immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore action outcomes
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Get AutoPlayTrack and FromNotification parameters
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; after recreation the saved state wins and
        // the launch track is not auto-played a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //
        // Initialize the playlist if we didn't get there naturally
        //

        if (!Audio525840_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides from the track type and file arrays whether the list has to go through the
            // playlist manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525840_track_types,
                    R.array.Audio525840_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Accept a saved playlist up to a day old, unless track info was in progress
                long maxAgeInMs = 24 * 60 * 60 * 1000; // 24 hours
                // With track info open or being fetched the max age drops to 0 so no saved copy is
                // accepted; otherwise a copy up to 86,400,000 ms (24 hours) old is.
                if (showingTrackInfo || gettingMetadata) {
                    maxAgeInMs = 0;
                }
                refreshPlaylistFromServer(maxAgeInMs);
            }
            else {
                // We have a static list of items, use it
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as in expandPlaylist, so both ways of building the list produce lists
                // with one identity.
                builder.id = "Audio525840/playlist_11";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audio525840_track_files,
                        R.array.Audio525840_track_titles,
                        R.array.Audio525840_track_descriptions,
                        R.array.Audio525840_track_types);
                // Shuffle and repeat come from the stored preferences so a static list starts in
                // the modes last chosen.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // refreshAdapter shows the built list and serves any pending auto-play.
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // A load or expand is already running, so only flags are set and the manager's
            // broadcast will deliver the list; needRefresh is recomputed only on a fresh start
            // because saved state already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525840_track_types,
                        R.array.Audio525840_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expand that is still under way.
            if (Audio525840_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        //
        // Set up audio stream
        //

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Load an advertisement
        //

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //
        // Save initial display rotation
        //

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        //
        // Set up the theme colors
        //

        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while metadata
        // is fetched.
        switch(id) {
            case 2:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a dismissed dialog from reopening after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the fetch, forgets the item and
                        // removes the dialog so it is rebuilt next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch and the blink timer before the activity goes away, and drops
        // the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when present, so onCreate reads null when no fetch was running.
        Parcelable pendingItem2Save = pendingItem;
        if (pendingItem2Save != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem2Save);
        }
        // Keys written here must match those read in onCreate, which does all the restoring.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView;
            if ((scrollView = trackInfoView.findViewById(R.id.scrollview)) != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up the share action
        if (shareOnActionBar) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Set up the refresh action
        if (needRefresh) {
            // The refresh item is kept so showRefreshAction can expand it; a spinner requested
            // before the menu existed starts here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles control commands
     *
     *  @param clickedView (View) The view being clicked
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView != null) {
            int id = clickedView.getId();
            if (id == R.id.play) {
                // Play reattaches this playlist first, so a service that reconnected plays this
                // list, then sends the list's current index, or 0 without a list.
                if (audioService != null) {
                    // Connect playlist, in case we reconnected
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra(
                            "com.privator.med_abdelmutalib.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra(
                            "com.privator.med_abdelmutalib.extra.PLAYER_TYPE",
                            0);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, skipping goes through the service; otherwise
                // only the list's current index moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // User pushed shuffle mode button
                Playlist.ShuffleMode mode = getShuffleMode();
                // Toggles between sequential and shuffle and announces the new mode.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // User pushed repeat mode button
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	// Handle item selection
        boolean handled = true;
        // handled starts true; any case that leaves it false also lets the superclass see the
        // item.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items act only with a playlist; without one the item is passed on
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items always apply, even with no playlist, and still pass the item on to
                // the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.refresh:
                // Refresh the list
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String shareText = "";
                // Get the current track, if we have one
                if (audioService != null && audioService.isPrepared()) {
                    // A prepared service supplies the now playing text, unless it is empty or the
                    // no_track placeholder, followed by the uri of a shareable playing item.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingItem.uri;
                    }
                }
                // Otherwise share the playlist's current item
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described when it
                    // has one.
                    AudioItem selectedItem = playlist.getCurrentItem();
                    shareText = describeItem(selectedItem);
                }
                // Falls back to naming the application when nothing else produced text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                handled = false;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current list position
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs each time a dialog is shown, so dialog 2 is re-bound from the stored fields and
        // dialog 3 starts a new fetch every time.
        if (id == 2) {
            // Bound only while the flag is set; otherwise the view keeps its previous content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;
                String text;

                // Set title
                if ((textView = ((TextView)trackInfoView.findViewById(R.id.title_text))) != null) {
                    String titleText = trackInfoTitle;
                    // An empty title becomes track_has_no_title, so the title line is never blank.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    textView.setText(titleText);
                }
                // Bind artist
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                text = trackInfoArtist;
                // Each section either shows its text or hides heading, line and text together, so
                // an empty field leaves no gap; artist, album, year, stream info and description
                // follow the same pattern.
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Bind album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Bind year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Bind shoutcast
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Bind description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);

                        // Restore scroll position
                        final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById((R.id.scrollview)));
                        if (scrollView != null) {
                            // Posted so the scroll happens after the current layout pass; the
                            // saved offset is restored only when the description section is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied to a local so the branches below work on one item even if pendingItem
            // changes.
            final AudioItem itemToGetTrackInfoFor = pendingItem;
            if (itemToGetTrackInfoFor != null) {
                // Live streams use the Shoutcast task unless the uri is null or equals
                // lastBadHtml, in which case the dialog opens with empty info; other items read
                // tag metadata from an asset or a remote uri.
                if (itemToGetTrackInfoFor.type.isLiveStream() && isNewBadHtml(itemToGetTrackInfoFor.uri)) {
                    pendingItem = itemToGetTrackInfoFor;
                    AudioItemCallback callback = new AudioItemCallback(this,
                            itemToGetTrackInfoFor);
                    ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                    pendingTask = task;
                    task.execute(itemToGetTrackInfoFor.uri);
                }
                else if (itemToGetTrackInfoFor.type.isLiveStream()) {
                    showTrackInfo(itemToGetTrackInfoFor, TrackInfo2.empty());
                }
                else {
                    pendingItem = itemToGetTrackInfoFor;
                    TrackInfoCallback callback = new TrackInfoCallback(this,
                            itemToGetTrackInfoFor);
                    if (itemToGetTrackInfoFor.isAsset()) {
                        // Asset names are resolved relative to the playlist folder when one is
                        // set; for example folder music and uri a.mp3 open music/a.mp3.
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        pendingTask = task;
                        try {
                            String itemName = itemToGetTrackInfoFor.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            if (folder != null && !"".equals(folder)) {
                                itemName = folder + "/" + itemName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(itemName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackDialogTask(this, itemToGetTrackInfoFor));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask task = new RemoteMetadataTask(callback);
                        pendingTask = task;
                        task.execute(itemToGetTrackInfoFor.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch for, for example after the fetch was cancelled, a task is
                // posted to deal with that case.
                handler.post(new NoPendingItemTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Activate selected menu items
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the current mode so the radio state reflects the
        // stored preference.
        if (shuffleItem != null && shuffleItem.getSubMenu() != null) {
            MenuItem itemToCheck = null;
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                itemToCheck = shuffleItem.getSubMenu().findItem(R.id.shuffle_mode_off);
            }
            else {
                itemToCheck = shuffleItem.getSubMenu().findItem(R.id.shuffle_mode_on);
            }
            if (itemToCheck != null) {
                itemToCheck.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null && repeatItem.getSubMenu() != null) {
            MenuItem itemToCheck = null;
            Playlist.RepeatMode mode = getRepeatMode();
            // Any value not listed is treated as OFF.
            switch (mode) {
                default:
                case OFF:
                    itemToCheck = repeatItem.getSubMenu().findItem(R.id.repeat_mode_off);
                    break;
                case ONE_TRACK:
                    itemToCheck = repeatItem.getSubMenu().findItem(R.id.repeat_mode_single);
                    break;
                case ALL_TRACKS:
                    itemToCheck = repeatItem.getSubMenu().findItem(R.id.repeat_mode_all);
                    break;
            }
            if (itemToCheck != null) {
                itemToCheck.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 set sound types 1, 2 and 4 for pendingTrackIndex; an empty
        // grantResults array, as on a cancelled prompt, sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set ringtone!
                    setRingtoneOfType(pendingTrackIndex, 1);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set notification sound!
                    setRingtoneOfType(pendingTrackIndex, 2);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, set alarm!
                    setRingtoneOfType(pendingTrackIndex, 4);
                }
            }
            break;
            default:
                // other 'case' lines to check for other permissions this app might request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only playlists driven by the manager are reconsidered when the activity returns; the
        // banner is refreshed in the same case.
        if (playlistExpandable) {
            AdManager.refresh();
            // Check the previous playlist status
            PlaylistStatus playlistStatus =
                    Audio525840_PlaylistManager.readStatus(this);
            // An expanded list is expanded again; a saved one is reloaded through the manager with
            // a 24-hour max age.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                // If it's been saved, it might need to be refreshed
                long maxAgeInMs = 24 * 60 * 60 * 1000; // 24 hours
                refreshPlaylistFromServer(maxAgeInMs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Don't restore anything here, restore in onCreate
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if necessary
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService so a second onStart before the connection
            // arrives does not bind again.
            bindPending = true;
            Intent startIt = new Intent(
                    "com.privator.med_abdelmutalib.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIt.putExtra(
                    "com.privator.med_abdelmutalib.extra.PLAYER_TYPE",
                    0);
            bindService(startIt, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to get broadcast messages
        if (audioReceiver == null) {
            // State, now playing text, position, track and error broadcasts from the service all
            // go to one receiver.
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register for Set Ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to get playlist load and save events
        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter);
            }
        }

        // Brings the controls up to date before the service connection arrives; onServiceConnected
        // refreshes them again.
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio525840_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the expandable list unless the manager is already saving or expanding it.
            savePlaylist();
        }

        // Cancel cache update
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //
        // Unregister listeners
        //

        // Unbind from the audio service
        if (serviceBound) {
            // Unbinding ends this activity's connection; bindPending is cleared as well so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        // De-register setter result receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // De-register to get playlist event broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Reset pointers to UI objects
        titleView = null;
        // The views are looked up again when next needed, since refreshPlayerUi and the setters
        // find them when null.
        seekBar = null;

        // Hide the refresh action
        hideRefreshAction();

    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        // -1 means no primary swatch, so the bar keeps its colour; the secondary colour, possibly
        // -1, still goes to applyThemeColors, which then reads theme colours.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // Set all toolbars the same color
            LinearLayout playerToolbar;
            if ((playerToolbar = (LinearLayout)findViewById(R.id.music_controls)) != null) {
                playerToolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used when opening the write settings screen; if writing is now
            // allowed the stored request moves on to the storage step, otherwise it is dropped.
            case 50:
                // If we're in the middle of a Set Ringtone action, continue after returning from
                // the Write Settings activity
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            default:
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner again into the same container once the delayed load is allowed.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //--------------------------------------------------------------------------------------------
    // Audio Service
    //--------------------------------------------------------------------------------------------

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the audio service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // Takes the service object from the binder's reference; later checks allow for it
            // being null.
            @SuppressWarnings("unchecked")
            AudioService implementation = (AudioService)binder.serviceRef.get();
            audioService = implementation;
            serviceBound = true;

            // Refresh the UI
            refreshPlayerUi();
            // A service paused on this list makes the position blink right away.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // Connect to service and communicate play list
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // An absent or empty service list receives this one; a matching one replaces this
                // activity's copy, so both share the service's object and current index, and the
                // adapter is pointed at it.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.matches(audioServicePlaylist)) {
                    // Switch to the service playlist
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Refresh the list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A launch track, or track 0 when auto-play was pending, starts now that service
                // and playlist are both ready.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * True when the service exists and its list matches this one per Playlist.matches; most
     * control paths test this before talking to the service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded list to the service while keeping the playing track. If the service
     * list neither equals the displayed list nor matches the new one, nothing is handed over.
     * Otherwise the service's current index is reused, unless it is -1 or points at another item
     * than the one playing; then the playing item is looked up in the new list by item, then by
     * uri. For example service index -1 with the playing item at position 5 of the new list gives
     * current index 5.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service list equals the displayed one the index transfer is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the playing position over to the new list
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service exists, including when it held no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    //--------------------------------------------------------------------------------------------
    // Cache Service
    //--------------------------------------------------------------------------------------------

    private AudioCacheService cacheService;
    /**
     * Binding callbacks for the cache service; on connect it selects the shared cache file and
     * then merges this screen's own file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            @SuppressWarnings("unchecked")
            AudioCacheService cacheServiceImplementation = (AudioCacheService)binder.serviceRef.get();
            cacheService = cacheServiceImplementation;
            cacheBound = true;

            // Selected first so the merged entries land in the shared cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio525840_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceHandle = null;
        }
    };

    /**
     * Checks the disk through the cache service's path for the name; false when the service is not
     * bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //--------------------------------------------------------------------------------------------
    // User Interface
    //--------------------------------------------------------------------------------------------

    private void applyThemeColors(int secondaryColor) {
        // Select a secondary icon color
        if (secondaryColor == -1) {
            // -1 means no swatch colour, so the primary icon colour is the toolbar theme's primary
            // text colour; without a toolbar_theme attribute the previous colour stays.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
                primaryIconColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else {
            primaryIconColor = secondaryColor;
        }
        // activeIconColor starts equal to primary and becomes the theme's secondary text colour
        // when a toolbar theme exists; it tints the dimmed indicators.
        activeIconColor = primaryIconColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.createThemedContext(this, toolbarThemeId);
            activeIconColor = ThemeUtils.getSecondaryTextColor(toolbarContext, primaryIconColor);
        }

        // Apply the secondary color
        ImageView button;
        // Play, pause, skip buttons and time texts use the primary colour; shuffle and repeat use
        // the active colour until their mode icons retint them.
        if ((button = (ImageView)findViewById(R.id.play)) != null) {
            button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView)findViewById(R.id.pause)) != null) {
            button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        if ((textView = (TextView)findViewById(R.id.track_title)) != null) {
            textView.setTextColor(primaryIconColor);
        }
        if ((textView = (TextView)findViewById(R.id.time_current)) != null) {
            textView.setTextColor(primaryIconColor);
        }
        if ((button = (ImageView)findViewById(R.id.prev)) != null) {
            button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView)findViewById(R.id.next)) != null) {
            button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView)findViewById(R.id.indicator_shuffle)) != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView)findViewById(R.id.indicator_repeat)) != null) {
            button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView)findViewById(R.id.time_total)) != null) {
            textView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Shows pause only when asked to show playing and the service plays this list; otherwise play
     * shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean displayPlay) {
        boolean actuallyPlaying = displayPlay && isPlayingCurrentPlaylist();
        // Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(actuallyPlaying ? View.GONE : View.VISIBLE);
        }
        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(actuallyPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sequential is drawn in the dimmer active colour, shuffle in the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton playType = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (playType != null) {
            switch (mode) {
                case SEQUENTIAL:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    playType.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    playType.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    playType.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies a shuffle mode to the displayed list and to the list the service plays, stores it
     * under PLAYLIST_MODE and shows the announcement when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String announce) {
        // Set the icon and internal flag
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playingPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            // The service list is shuffled only if its order differs from the displayed list, so
            // when both are one object already shuffled above it is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playingPlaylist.hasSameOrder(playlist))) {
                playingPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // Save to shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so the mode is stored before any later read through
                // getStoredShuffleMode.
                editor.commit();
            }
        }
        // Show a toast
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    /**
     * OFF is dimmed; ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the plain
     * drawable in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView playType = (ImageView) findViewById(R.id.indicator_repeat);
        if (playType != null) {
            switch (mode) {
                case OFF:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    playType.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    playType.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    playType.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    playType.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    playType.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    playType.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Pushes the mode to the service, the displayed list, the icon and preferences under
     * REPEAT_MODE; a null or empty announcement shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // Save to shared prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }
        // Show a toast
        if (announce != null && announce.length() > 0) {
            showToast(announce);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Preferences
    //--------------------------------------------------------------------------------------------

    private SharedPreferences getPrefs() {
        // Named preferences shared by the mode setters and getters; the list position uses
        // getPreferences, a separate per-activity file.
        return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored value wins; the playlist, service and OFF fallbacks apply only when
     * getStoredRepeatMode returns null, which happens only when getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key gives OFF; a stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * A missing key gives SEQUENTIAL; a stored string that is not a ShuffleMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    //--------------------------------------------------------------------------------------------
    // Ringtones
    //--------------------------------------------------------------------------------------------

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check reports true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // True unless the device reports no phone radio
    private boolean isNotPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager also counts as a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only media is not accepted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // back or an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Last step before setting a sound: records the request, then sets it at once when write
     * storage is granted, or asks for the permission, showing an explanation first when the system
     * advises one, and leaves the outcome to onRequestPermissionsResult.
     */
    private void requestStoragePermissionThenSet(int requestCode, int index) {
        // Save pending request
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        //Yes button clicked
                                        ActivityCompat.requestPermissions(Audio525840.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // result is delivered to onRequestPermissionsResult
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        // Reset the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Reset the pending request
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // result is delivered to onRequestPermissionsResult
            }
        }
        else {
            // Request codes 1, 2 and 3 stand for ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1:
                    setRingtoneOfType(index, 1);
                    break;
                case 2:
                    setRingtoneOfType(index, 2);
                    break;
                case 3:
                    setRingtoneOfType(index, 4);
                    break;
                default:
                    break;
            }
            // Cleared here because the request finished without waiting on the user.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when settings cannot be written: explains why, then opens the system screen for
     * this package with request code 50; declining or cancelling clears the stored request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        // Show warning message
        // Save pending request
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Yes button clicked
                                // Must start an activity to get the user's permission before setting a ringtone
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // No button clicked
                                // Reset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Reset the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks the request and hands the item to SetRingtoneService with the playlist folder and
     * type; it toasts instead when external storage is not mounted, there is no playlist or item,
     * the item is a live stream, or a ringtone is asked for on a device without a phone radio.
     */
    private void setRingtoneOfType(int index, int type) {
        // Find out if we have external storage
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index, such as a stale pendingTrackIndex, gives null and the
                // item error toast.
                AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Fail
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isNotPhone() &&
                            type == 1) {
                        // Fail
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra(
                                "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else {
                    // Fail
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Fail
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Fail
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Playlists
    //--------------------------------------------------------------------------------------------

    private void refreshPlaylistFromServer(long maxCacheAgeInMs) {
        // Asks the playlist manager to load the saved JSON file with the given MAX_AGE_MILLISECS;
        // the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent loadIntent = new Intent(
                "com.privator.med_abdelmutalib.Audio525840.PlaylistManager.action.LOAD",
                null,
                this,
                Audio525840_PlaylistManager.class);
        loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525840_playlist.json");
        loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMs);
        startService(loadIntent);
    }

    /**
     * Hands the manager an empty list with this screen's id, modes and owner through
     * setCurrentPlaylist, plus the resource array ids to expand, then shows the refresh spinner
     * until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.privator.med_abdelmutalib.Audio525840.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio525840_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525840/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is published before startService so the manager finds it when it handles
        // the EXPAND action.
        Audio525840_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525840_track_files);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525840_track_titles);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525840_track_descriptions);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525840_track_types);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525840_playlist.json");
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show progress
        showRefreshAction();
    }

    /**
     * Shows the current playlist, restores the scroll position and then serves any auto-play
     * request.
     */
    private void refreshAdapter() {
        // Refresh the adapter
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as context and as both listeners; later
        // calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio525840));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved row after the contents change.
        restoreListPosition();

        // Set up automatic playlist control and tracking
        if (playlist != null && audioService != null) {
            // Playlist is loaded, adapter is ready
            if (autoPlayTrack >= 0) {
                // If there's a request, check if the new list matches
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list, so
                // a service already busy with this list is not interrupted; the request is dropped
                // either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                // If there's a pending request, check if the new list matches
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        // Select the listIndex item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        // Save the listIndex item
        if (layoutManager != null) {
            // Stores the first fully visible row, which restoreListPosition reads back.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                // Nothing completely visible; default to first item
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    // Save the playlist state along with the position
                    if (playlist != null) {
                        // The playback state name and current index are saved next to the
                        // position.
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: adopts loaded or expanded lists, falls back to expanding
     * when nothing could be loaded, and hides the spinner on an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // playingCurrent is true when the service has no list or its list matches the one
            // being replaced, so the new list is forwarded to the service below.
            if ("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Check if we were playing the current playlist
                boolean playingCurrent = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                // Refresh the playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Modes are read before the playlist field changes, since getRepeatMode and
                // getShuffleMode can fall back to the old list.
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525840_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new list takes the current modes rather than whatever it was saved with.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Hand the new playlist to the audio service
                    syncPlaylist(playlist);

                    refreshAdapter();

                    // Update repeat and shuffle icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Forwarded again after syncPlaylist, which may have returned without handing
                    // the list over.
                    if (playingCurrent) {
                        // Forward the new list to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // Resumes blinking if the service is paused on this list.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Check if we were playing the current playlist
                boolean playingCurrent = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));

                // Refresh the playlist
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio525840_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Same adoption as a load, but without saving the list and without a player
                    // refresh.
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Hand the new playlist to the audio service
                    syncPlaylist(playlist);

                    refreshAdapter();

                    // Update repeat and shuffle icons
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrent) {
                        // Forward the new list to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Remove refresh progress display
                hideRefreshAction();
            }
            else if ("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist using the default method
                expandPlaylist();
            }
            else if ("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.privator.med_abdelmutalib.Audio525840.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only ERROR_EXPANDING is handled, by stopping the spinner; a status string that
                // is not a PlaylistStatus name makes valueOf throw.
                String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Handle some errors here
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove refresh progress display
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the displayed list as the manager's current playlist, then asks it to write the
     * JSON file; the list is set first so the SAVE handler sees it.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.privator.med_abdelmutalib.Audio525840.PlaylistManager.action.SAVE",
                null,
                this,
                Audio525840_PlaylistManager.class);
        saveIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525840_playlist.json");
        Audio525840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    //--------------------------------------------------------------------------------------------
    // Progress
    //--------------------------------------------------------------------------------------------

    private void showRefreshAction()
    {
        // Check if the refresh menu item has been created yet
        if (refreshMenuItem != null) {
            // Refresh icon is available
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // We don't need to apply 'progressWhenReady' later
            progressWhenReady = false;
        }
        else {
            // Icon not inflated yet, will start later
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view when the menu item exists.
     */
    private void hideRefreshAction()
    {
        // Check if the refresh menu item has been created yet
        if (refreshMenuItem != null) {
            // Refresh icon is available
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Insure we don't show the progress icon later
        progressWhenReady = false;
    }

    //--------------------------------------------------------------------------------------------
    // Track info
    //--------------------------------------------------------------------------------------------

    private boolean isNewBadHtml(String urlString)
    {
        // True for a non-null uri that differs from lastBadHtml; with lastBadHtml null any stream
        // uri counts as new, and a null uri never does.
        return (urlString != null && !urlString.equals(lastBadHtml));
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses joined by commas,
     * then the uri of a shareable item, all wrapped in listening_to. For example title Song, no
     * artist, album Live, year 1999 gives Song (Live, 1999); with no title only the uri is used,
     * and a null item gives the template with empty text.
     */
    private String describeItem(AudioItem item)
    {
        String shareText = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String trackArtist = item.artist;
            boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
            String trackAlbum = item.album;
            boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            String trackYear = item.year;
            boolean haveYear = (trackYear != null && trackYear.length() > 0);
            if (haveArtist || haveAlbum || haveYear) {
                shareText = item.title + " (";
                if (haveArtist) {
                    shareText += trackArtist;
                    if (haveAlbum) {
                        shareText += ", " + trackAlbum;
                    }
                    if (haveYear) {
                        shareText += ", " + trackYear;
                    }
                }
                else if (haveAlbum) {
                    shareText += trackAlbum;
                    if (haveYear) {
                        shareText += ", " + trackYear;
                    }
                }
                else if (haveYear) {
                    shareText += trackYear;
                }
                shareText += ")";
            }
            else {
                shareText = item.title;
            }
            if (item.isShareable()) {
                if (shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.uri;
            }
        }
        else if(item != null) {
            String itemUri = item.uri;
            if (itemUri != null && itemUri.length() > 0) {
                shareText = item.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    // The track-info callbacks do in steps what showTrackInfo does inline.
    void clearTrackInfo() {
        pendingTask = null;
    }

    void prepareTrackInfoDialog() {
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog, fills the
     * track info fields and shows dialog 2.
     */
    void showTrackInfo(AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        final AudioItem rowItem = audioItem;
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // Clear the "Getting track info" UI
                    removeDialog(3);
                    String infoText = "";
                    // Compared by reference with TrackInfo2.empty(), so only that exact instance
                    // counts as no data; real data adds the song title after two line breaks when
                    // there is one, and builds status, listener and bitrate lines.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0
                                ? rowItem.title + lineBreak + lineBreak + trackInfo.getSongTitle()
                                : rowItem.title);
                        infoText = getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineBreak
                                + getString(R.string.metadata_current_listeners,
                                    trackInfo.currentListeners,
                                    trackInfo.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners,
                                    trackInfo.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners,
                                    trackInfo.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate,
                                    trackInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = rowItem.title;
                    }
                    // Shoutcast metadata is a multi-line string
                    trackInfoShoutcast = infoText;
                    // Stream info carries no artist, album or year, so those sections are hidden;
                    // the description comes from the row.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = rowItem.description;

                    // New info starts scrolled to the top, and the flag makes onPrepareDialog bind
                    // it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(rowItem.uri);
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------
    // Track playback
    //--------------------------------------------------------------------------------------------

    private void playTrack(int trackIndex)
    {
        // The current index is set first, even when no service is present and nothing is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Bind list item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; with no adapter or no item at that position nothing is
        // played.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null) {
            if (audioService != null) {
                // Connect playlist, in case we reconnected
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.privator.med_abdelmutalib.extra.TRACK_INDEX",
                        trackIndex);
                startService(intent);

                // Forget the cached title view
                titleView = null;

                // Bind the service if necessary
                if (!serviceBound) {
                    // If not yet bound, binds with the same play intent; otherwise refreshes the
                    // controls at once.
                    bindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Receivers
    //--------------------------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Gathers the changes from one broadcast into locals, then applies state, title and
         * position in that order; broadcasts arriving while the service plays another list are
         * ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get action and playlist
            String action = intent.getAction();
            // Ignore messages we're not supposed to be getting
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            boolean stateChanged = false;
            String statusStatus = null;
            String status = null;
            boolean positionChanged = false;
            int seekTo = 0;
            // The state name must match AudioService.PlaybackState, since valueOf below converts
            // it.
            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {
                stateChanged = true;
                statusStatus
                        = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE",
                        0);
            }
            else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                // Position is taken only while the seek bar reference exists, which also makes the
                // later setProgress call possible.
                if (seekBar != null) {
                    seekTo = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    positionChanged = true;
                }
            }
            else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; real text arriving while stopped with a real status
                // already shown blanks the title instead.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Blank out any "real" status message
                    status = "";
                }
            }
            else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                // Display an error message
                status = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
            }
            // Apply status to UI
            if (stateChanged) {
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(statusStatus);
                switch (newState) {
                    // Stopped resets the bar and buttons and clears a real title; the blank status
                    // is applied after the switch.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        // Stop blinking, if necessary
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the text
                            status = "";
                        }
                        break;
                    // Preparing shows the new title and the pause button at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Stop blinking, if necessary
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Update the UI
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        // Stop blinking, if necessary
                        stopTitleBlink();
                        break;
                    // Paused shows play and makes the position blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the current time
                        startTitleBlink();
                        break;
                }
                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            if (status != null) {
                setTrackTitle(status);
            }
            if (positionChanged) {
                seekBar.setProgress(seekTo);
                setCurrentTime(TimeFormatter.format(seekTo));
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Misc UI
    //--------------------------------------------------------------------------------------------

    private void setTrackTitle(final String newTitle)
    {
        // Save status text for later
        statusText = newTitle;
        // Update display if we can
        if (titleView == null) {
            // The text is stored even when the view is missing, so it survives in saved state and
            // in refreshPlayerUi comparisons.
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // Does nothing until the time view has been found, since the blinker only toggles that
        // view.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        // Rewinds the bar to 0 and shows 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(final String newTime)
    {
        // Update display if we can
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(final String newTime)
    {
        // Update display if we can
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    private void showToast(final String message)
    {
        if (message != null && message.length() > 0) {
            // Created once with empty text and reused, so repeated announcements update a single
            // toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void refreshPlayerUi()
    {
        // Set current time of the seekbar thumb
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Everything below depends on the seek bar being in the layout; without it nothing is
        // updated.
        if (seekBar != null) {
            // Controls are live only while the service plays this list; otherwise they reset to
            // 0:00 and no_track and the rows are redrawn.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, in the same units getPosition and
                    // seekTo use.
                    seekBar.setMax(audioService.getDuration());
                    // Only replace a missing or placeholder title
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    // -1 from getPosition means no position yet and shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Keep updating time if we're playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which reschedules itself while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Listen for seeks by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar timeBar, int newPosition, boolean seekUpdate) {
                        // Only user drags, flagged by seekUpdate, seek the service, so progress
                        // set by the updater does not feed back; the time label follows the drag
                        // even while another list plays.
                        if (seekUpdate && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // Post the new seek position
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTime(TimeFormatter.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                        // Ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                        // Ignore
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking, if necessary
                stopTitleBlink();

                // Refresh the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Runs every 1000 ms on the seek bar's message queue while the service is playing, and stops
     * rescheduling once playback stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Update the current time
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // Keep updating time if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // Background tasks
    //--------------------------------------------------------------------------------------------

    final class MetadataCacheTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Activity whose playlist, services and list the task reads.
         */
        Audio525840 activity;

        /**
         * Reconciles each playlist item's cache entry with the files on disk and with playback,
         * returning true when a change needs the list redrawn; it runs off the UI thread and
         * checks isCancelled before every item.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean updateUI = false;

            // Loop over all items in the playlist and bring their cache state up to date
            if (activity.playlist != null && activity.cacheService != null) {
                // Readability gates the file presence checks and writability gates starting queued
                // downloads.
                boolean isOnline = NetworkState.isCacheReadable();
                boolean isOnWifi = NetworkState.isCacheWritable();
                // Check what we're playing
                if (activity.audioService != null) {
                    // With a service, the current item is the one it plays, or AudioItem.empty()
                    // when it plays another list, so no row counts as current.
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    int offset = 0;
                    int limit = activity.playlist.size();
                    for (int index = offset; index < limit && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                // An offline entry whose file is gone, or that cannot be read now,
                                // loses its offline flag.
                                if (cacheItem.offline) {
                                    // Is this file actually downloaded?
                                    boolean needsReplacement =
                                            !(isOnline && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (needsReplacement) {
                                        activity.cacheService.setItemFlag(cacheKey, false);
                                        updateUI = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is flagged offline when its file exists
                                    // and reset to NONE when it does not.
                                    boolean fileExists =
                                            (isOnline && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(cacheKey, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    updateUI = true;
                                }
                                // State is read from the entry fetched before the updates above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while the cache can be written, and only for remote items
                                // that are not live streams.
                                if (isOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on a row that is not the
                                    // service's current track becomes STOPPED.
                                    if (!playingCurrent || !isCurrentItem) {
                                        activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.STOPPED);
                                        updateUI = true;
                                    }
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped track is left alone.
                            if (playingCurrent && isCurrentItem) {
                                // Set the icon
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemState(cacheKey,
                                            (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    updateUI = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.PAUSED);
                                    updateUI = true;
                                }
                                // No icon for stopped
                            }
                        }
                    }
                }
                else {
                    // Without a service only file presence is reconciled; entries needing no
                    // change are skipped with continue so they do not set updateUI.
                    int offset = 0;
                    int limit = activity.playlist.size();
                    for (int index = offset; index < limit && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String cacheKey = audioItem.uri;
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                if (cacheItem.offline) {
                                    // Is this file actually downloaded?
                                    boolean needsReplacement =
                                            !(isOnline && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (needsReplacement) {
                                        activity.cacheService.setItemFlag(cacheKey, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            (isOnline && activity.isCachedFilePresent(cacheItem.fileName));
                                    if (fileExists) {
                                        activity.cacheService.setItemFlag(cacheKey, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                updateUI = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return updateUI;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
