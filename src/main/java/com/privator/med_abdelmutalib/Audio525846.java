/*
 * Presents one audio playlist as a scrollable list with a transport bar, and hands playback to a
 * bound AudioService that reports back through local broadcasts handled by AudioServiceReceiver.
 * The playlist is either built at once from four resource arrays or, when it is expandable,
 * produced by the Audio525846_PlaylistManager service, which passes the result through its static
 * current-playlist slot and announces it to PlaylistManagerReceiver. Shuffle and repeat choices
 * live in a shared preferences file and are pushed into both the local playlist and the service's
 * copy. Setting a row as ringtone, notification or alarm sound goes through the write-settings
 * screen and the storage permission, with the request carried across callbacks in two pending
 * fields, before SetRingtoneService does the work. onStart binds the service and registers the
 * receivers; onStop saves an expandable playlist, unbinds and unregisters them.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener; refreshPlaylistAdapter passes this instance to the adapter's constructor
 * three times.
 */
public class Audio525846 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by
     * requestWriteSettingsAndSetRingtone; onActivityResult matches on it to resume the pending
     * ringtone request.
     */
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS = 50;

    /**
     * Request codes for the storage permission, one per sound kind; each is kept in
     * pendingPermissionRequest and mapped to a RingtoneManager type both in
     * onRequestPermissionsResult and in requestPermissionAndSetRingtone.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

    /**
     * Context menu group ids: onContextItemSelected switches on the group to pick the action,
     * while each entry's item id is the adapter row position it was created for.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_INFO_GROUP = 6;
    /**
     * Further action ids matched against the menu group in onContextItemSelected; like the groups
     * above, they rely on the item id carrying the row position.
     */
    private static final int CONTEXT_STREAM_AND_CACHE_ID = 11;
    private static final int CONTEXT_CACHE_ID = 12;
    private static final int CONTEXT_PIN_ID = 13;
    private static final int CONTEXT_PLAY_ID = 14;
    private static final int CONTEXT_PLAY_ITEM_ID = 15;
    private static final int CONTEXT_PAUSE_STREAM_ID = 16;
    private static final int CONTEXT_STOP_STREAM_ID = 17;
    private static final int CONTEXT_REMOVE_FROM_CACHE_ID = 18;
    private static final int CONTEXT_DELETE_CACHED_FILE_ID = 19;

    /**
     * Maximum age handed to the playlist manager when loading the saved playlist: 86,400,000 ms is
     * 24 hours.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
    /**
     * File name used for every load, expand and save request sent to the playlist manager,
     * including the load intent embedded in a stream-and-cache play request.
     */
    private static final String PLAYLIST_FILENAME = "Audio525846_playlist.json";

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; only used here to answer isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int toolbarColor;
    /**
     * Last text written to the track title, kept even when the view is missing; saved across
     * recreation and compared with the no-track string to decide whether the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Service instance taken from the binder on connection; most playback actions are skipped
     * while it is null.
     */
    private AudioService audioService;

    /**
     * Receivers are non-null only between registration in onStart and unregistration in onStop, so
     * the null checks there prevent registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set and cleared by cacheServiceConnection; the menu actions test audioCacheService itself
     * before calling the cache directly.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop; its loops check isCancelled on every row, so they end early
     * after that.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog; its scroll view offset is saved in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, restored after the dialog lays out and reset to 0
     * whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog's task runs, and
     * saved as a parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    CancellableTask trackInfoTask;
    /**
     * Uri compared by isNewTrack before a live-stream lookup; volatile so a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand rather than one built in onCreate; it decides whether onRestart reloads and onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start row 0 once a playlist and the service are both ready; onCreate clears it,
     * and only refreshPlaylistAdapter and the service connection consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu, kept so showRefreshAction can expand its action view;
     * null when the menu has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * shows it then.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; derived from playlistExpandable and
     * restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHolder cacheBinder;
    private SeekBar seekBar;
    private TextView timeCurrentView, timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 until onCreate resolves it once; used for the fallback share text.
     */
    int appNameId = -1;

    /**
     * Ringtone request code and row position waiting on the write-settings screen or the storage
     * permission; -1 in both means nothing is pending. pendingPermissionType carries the row
     * position that setRingtoneFromItem receives.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Managed dialog ids: onCreateDialog builds each once, and onPrepareDialog runs on every
     * showDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Keys in the activity's own preferences written by saveListPosition; only the list index is
     * read back here.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYBACK_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read in onCreate.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_SHOW_PROGRESS_ACTION = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Name of the shared preferences file for the repeat and shuffle choices; the shuffle choice
     * is stored under the playlist-mode key.
     */
    private static final String STATE_PREFS = "com.privator.med_abdelmutalib.AudioActivity";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Player type re-read from podcast preferences in every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;

    /**
     * Single toast reused by showToast; created on first use.
     */
    private Toast toast = null;
    /**
     * Colours for the transport icons and the mode indicators, replaced by applyToolbarColors.
     */
    private int toolbarIconColor = -536870913;
    private int accentColor = -536870913;

    // Service binding
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared with serviceBound in onStop, so onStart doesn't
     * bind a second time while a connection is still pending.
     */
    private boolean serviceBindRequested = false;

    /**
     * Switches that decide which entries the row context menu and options menu offer; the
     * ringtone, notification, alarm and share handlers check them again.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;

    /**
     * Visibility state of the current-time text for the next blink tick.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on its main thread, so runnables posted from metadata callbacks
     * run there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 if no display was found.
     */
    private int lastDisplayRotation = -1;

    /**
     * Row to start automatically, read from the launching intent's AutoPlayTrack extra on a fresh
     * launch; -1 means none, and it is reset to -1 once handled.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Takes the service instance, refreshes the controls, then reconciles playlists: if the
        // service already holds a non-empty playlist that matches this one, the activity adopts
        // the service's instance; if the service has none, it receives this activity's playlist; a
        // different non-empty service playlist is left alone. A pending auto-play then starts, the
        // explicit index taking priority over the row-0 request. Example: launched with
        // AutoPlayTrack 3, row 3 plays and the index becomes -1.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the instance comes from its
            // serviceRef, and the steps below check it for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            // Reconciliation needs both sides; without a playlist yet, PlaylistManagerReceiver
            // does the hand-off later through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's instance so both share the same state
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the adopted instance so rows reflect the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play is consumed here as well as in refreshPlaylistAdapter, whichever first
                // finds both playlist and service; clearing the flags keeps it from firing twice.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn last because the mode getters fall back to the service's
            // modes when no preferences are available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Keeps the cache service instance, selects the shared cache file, then hands the service
        // this activity's own cache file name through mergeAndDeleteCache.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525846_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinder = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Runs on each blinker tick, alternately hiding and showing the current time.
            // titleBlinkOn starts false, so the first tick hides the text, the second shows it,
            // and so on; nothing happens until the time view has been looked up.
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            // Re-schedules itself through the seek bar every 1000 ms while the service reports
            // playing; once playback stops, or the service or seek bar is gone, the chain ends. A
            // position of -1 is passed to the bar unchanged but shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio525846.this.seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /************************************
     *
     * Overrides
     *
     ***********************************/

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other row is played through playTrackAt.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry stores the row position as its item id
     * and the action as its group, which onContextItemSelected decodes. Without a playlist or with
     * an invalid index no entries are added; a null item still gets the sound and share entries
     * under a generic header but no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasCellularPhone()) { // ringtones need a phone
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A primary colour of -1 means none was extracted, so the controls bar keeps its background;
     * the icon colours are applied either way, with -1 there selecting the toolbar theme's text
     * colour.
     */
    @Override
    protected void onToolbarSwatchReady(int domPrimaryColor, int statusBarColor) {
        if (domPrimaryColor != -1) {
            toolbarColor = domPrimaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes a storage-permission request for one of the three sound kinds.
     * pendingPermissionType carries the row position, and only the first grant result is read
     * since a single permission was requested. A denial does nothing visible. Pending state is
     * cleared afterwards in every branch, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Handles the return from the write-settings screen. If the app may now write settings, the
     * saved request continues with the storage-permission step; otherwise the pending request is
     * dropped. The base class is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                        // The permission was just granted; continue with the pending request
                        requestPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a row context-menu choice. The item id is the row position and the group is the
     * action; an id of -1 or an unknown group goes to the base class. Every handled group returns
     * true even when its guard blocks the action, so the base class never sees those clicks.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone-type entries first need write-settings access; without it the user is
                // sent to the settings screen and the request resumes in onActivityResult,
                // otherwise the storage-permission step runs at once.
                case RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    result = true;
                    break;

                case NOTIFICATION_GROUP:
                    if (notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    result = true;
                    break;

                case ALARM_GROUP:
                    if (alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            requestPermissionAndSetRingtone(PERMISSION_REQUEST_CODE_ALARM, position);
                        } else {
                            requestWriteSettingsAndSetRingtone(PERMISSION_REQUEST_CODE_ALARM, position);
                        }
                    }
                    result = true;
                    break;

                case SHARE_GROUP:
                    if (shareAllowed) {
                        // errorId stays -1 when nothing went wrong, so a toast is shown only for a
                        // missing playlist or item.
                        Intent shareIntent = null;
                        int errorId = -1;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                // The share text comes from the row's own metadata, not from what
                                // the service is playing.
                                String textToShare = buildNowPlayingText(selectedItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getResources().getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }

                                // ACTION_SEND with plain text lets the user pick any app that
                                // accepts shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else {
                            if (errorId != -1) {
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;

                // Records the row and shows the progress dialog; onPrepareDialog then starts the
                // metadata fetch for pendingTrackInfoItem.
                case AUDIO_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;

                // Plays the row exactly as a row click would.
                case CONTEXT_PLAY_ID:
                case CONTEXT_PLAY_ITEM_ID:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;

                // Pause and stop act only when the service's playlist matches this one and the row
                // is its current track, so the menu on another row never touches playback.
                case CONTEXT_PAUSE_STREAM_ID:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The command goes to the service class as an intent carrying the action
                        // name the service itself reports.
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    result = true;
                    break;

                case CONTEXT_STOP_STREAM_ID:
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    result = true;
                    break;

                // Zeroes the row's recorded cache size. When the row is the track the service is
                // on, playback is first moved back to position 0. The rows are redrawn only if
                // something changed, which needs either that current-track case or a connected
                // cache service.
                case CONTEXT_REMOVE_FROM_CACHE_ID: {
                    if (audioService != null && playlist != null) {
                        boolean needsUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Downloads a downloadable, non-live row for offline use; when the cache service
                // isn't connected the same request goes out as a DOWNLOAD intent with auto-play
                // off.
                case CONTEXT_CACHE_ID: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            Intent i;
                            if (audioCacheService == null) {
                                i = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                                startService(i);
                            } else {
                                audioCacheService.download(selectedItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;
                }

                // Cancels any download of the row; needs the cache service to be connected.
                case CONTEXT_PIN_ID:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    result = true;
                    break;

                // Deletes the row's cached copy, directly or through a DELETE intent when the
                // cache service isn't connected.
                case CONTEXT_DELETE_CACHED_FILE_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            Intent i;
                            if (audioCacheService == null) {
                                i = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", selectedItem.uri);
                                startService(i);
                            } else {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    result = true;
                    break;

                // Downloads a row and plays it when done. A play intent for AudioService carries
                // the row index, playlist id, the manager prefix, an optional title and a pending
                // LOAD request for the saved playlist file; the whole intent is wrapped as a
                // PendingIntent that the cache service receives with the download.
                case CONTEXT_STREAM_AND_CACHE_ID: {
                    PendingIntent playIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(); with flags 0, a PendingIntent matching an
                            // existing one by request code and intent would reuse it with the old
                            // extras, so distinct codes keep this play request and the load
                            // request apart.
                            int requestCode = RequestCodes.next();

                            Intent i = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this,
                                    AudioService.class);
                            i.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
                            i.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                i.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", playlist.id);
                            }
                            i.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525846_PlaylistManager.getPrefix());
                            String title = selectedItem.title;
                            if (title != null && !title.isEmpty()) {
                                i.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
                            }
                            // Set up PlaylistLoad intent
                            Intent load = Audio525846_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent resultPending = PendingIntent.getService(this, RequestCodes.next(), load, 0);
                            i.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", resultPending);

                            playIntent = PendingIntent.getService(this, requestCode, i, 0);
                            if (playIntent != null) {
                                // A connected cache service takes the PendingIntent directly;
                                // otherwise a DOWNLOAD intent with auto-play on carries it.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(selectedItem.uri, false, true, playIntent);
                                } else {
                                    // Start the download service now; it plays the item once downloaded
                                    i = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", selectedItem.uri);
                                    i.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                    i.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(i);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    result = true;
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the transport bar, wires the buttons and the list, restores saved dialog and menu
     * state, reads the auto-play row on a fresh launch and then decides where the playlist comes
     * from. The playlist is built here only when the playlist manager is idle and the resources
     * describe a non-expandable list; otherwise it arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set its title
        setToolbarTitle(R.string.Audio525846_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overwriting
            // it with the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's own size doesn't depend on its contents, so adapter changes
        // don't force a re-layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Local copy that also turns true when a fetch was pending; it makes an expandable
        // playlist load with a maximum age of 0 instead of 24 hours.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A non-null pending item means a metadata fetch was under way when the activity was
            // recreated.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the last title text so the bar doesn't go blank until the service reports
            // again.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity after rotation doesn't start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio525846_PlaylistManager.isLoadingOrExpanding(this)) {
            // No retained playlist; create one from the resource data
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525846_track_types, R.array.Audio525846_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLIS);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays, with
                // the fixed id also used by expandPlaylist and with the saved shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525846/playlist_14";
                builder = builder.addTracks(this, R.array.Audio525846_track_files, R.array.Audio525846_track_titles, R.array.Audio525846_track_descriptions, R.array.Audio525846_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                // Refresh the RecyclerView
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch the flags are derived from resources; after recreation the
            // restored values stand. A running expansion shows refresh progress again, deferred
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525846_track_types, R.array.Audio525846_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio525846_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshAction();
            }
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // Set colors and default controls
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu. The share entry is forced into the toolbar or removed; the
     * refresh entry is kept only while needRefreshAction is set, and its reference lets
     * showRefreshAction expand it. Progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, forgets its item and stops the blinker before the base class
     * runs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        titleBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Shuffle choices, and repeat choices made without a playlist, also
     * go to the base class and return its result; the others return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        boolean callSuper = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                result = true;
                break;

            // The list position is saved first so the refreshed list can scroll back to it in
            // refreshPlaylistAdapter.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Builds the share text from what the service is playing when it is prepared,
            // appending the current item's uri when it is shareable; otherwise from this
            // playlist's current row; if both give nothing, from the app name. Example:
            // now-playing text Song A and a shareable item give the listening-to sentence for Song
            // A, a space and the uri.
            case R.id.share:
                Intent shareIntent;
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        title = getResources().getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getResources().getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                callSuper = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                callSuper = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                    callSuper = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                    callSuper = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;

            default:
                result = false;
                callSuper = true;
                break;
        }

        if (callSuper) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and current track every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each of the five detail sections shows its heading, divider and text only when its
            // value is non-empty; otherwise all three are gone. An empty title falls back to the
            // no-title string.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll to previous position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out the
                                // text; before that there is nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The fetch starts here, each time the progress dialog is shown. Live streams query
            // the stream server unless their uri equals lastBadHtml, in which case empty info is
            // shown at once; asset items read tags from the packaged file; anything else is read
            // remotely. Results come back through the listener created for the item.
            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // it's a live stream; try to get Shoutcast information
                        if (isNewTrack(item.uri)) {
                            pendingTrackInfoItem = item;
                            Audio525846StreamInfoListener listener = new Audio525846StreamInfoListener(this, item);
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    }

                    pendingTrackInfoItem = item;
                    Audio525846TagsListener listener = new Audio525846TagsListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // Assets are looked up relative to the playlist folder when it has
                            // one: folder audio and uri intro.mp3 open audio/intro.mp3.
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                        Toast.makeText(Audio525846.this, R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio525846.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any repeat value
     * other than one track or all tracks checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int option = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(option);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int option;
                switch (repeat) {
                    case ONE_TRACK:
                        option = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        option = R.id.repeat_mode_all;
                        break;
                    default:
                        option = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(option);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Back from the stopped state, an expandable playlist is refreshed from the manager's last
     * status: EXPANDED expands again, SAVED reloads the saved file with the 24-hour age, and other
     * statuses leave it as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525846_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu flags so onCreate can restore them. The scroll offset is
     * read from the live dialog only while it is showing; otherwise the bundle has no offset and
     * onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_SHOW_PROGRESS_ACTION, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Re-reads the player type, binds the playback service unless a binding exists or is pending,
     * registers the three local receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read preferences in case they've changed while we were paused
        podcastMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if it isn't running; the connection arrives
            // later in audioServiceConnection.
            Intent i = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Local broadcasts stay inside this app's process; the null check keeps a second onStart
        // from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Listens for the manager's load, not-loaded, save, expand and error broadcasts, which
        // deliver the playlist asynchronously.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Hands an expandable playlist to the manager for saving unless it is already saving or
     * expanding, cancels cache syncing, releases the binding and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio525846_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // The service keeps running; only the binding is released
            unbindService(audioServiceConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceBindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses refresh progress and forgets any deferred request.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getResources().getString(R.string.Audio525846_activity_title);
        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the transport buttons. Play gives the service this playlist and sends a play intent
     * for the current row, or row 0 without a playlist. Previous and next go to the service only
     * while it holds this playlist; otherwise they just move the local current row and redraw. The
     * shuffle indicator toggles, and the repeat indicator cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent so the track index
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Send play intent to service
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (id == R.id.prev) {
                // When the service holds another playlist, prev only moves this list's highlight
                // and leaves playback alone.
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Indicator taps pass a confirmation message, so a toast appears; menu choices
                    // pass null and stay silent.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /************************************
     *
     * Utility functions
     *
     ***********************************/

    private String buildNowPlayingText(AudioItem item) {
        // Formats an item as its title plus details in parentheses: artist, album and year joined
        // by commas in that order, skipping empty ones. Example: title T, artist A and year Y give
        // T (A, Y); album L alone gives T (L). Shareable items get a space and the uri appended.
        // Without a title the uri alone is used. The result is always wrapped in the listening-to
        // string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isShareable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and row, then checks the storage permission. When it is missing,
     * either an explanation is shown whose OK button requests it, or it is requested directly; the
     * answer arrives in onRequestPermissionsResult. When already granted, the sound is set at once
     * and the pending state cleared. Example: a notification request with the permission granted
     * calls setRingtoneFromItem with the row and the notification type.
     */
    private void requestPermissionAndSetRingtone(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, so the result is routed to the same sound
                                // kind.
                                ActivityCompat.requestPermissions(Audio525846.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            // Cancel or any other button drops the pending request.
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // With no explanation needed, the system prompt appears directly under the
                // original request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        } else {
            // The write-storage permission has already been granted
            switch (request) {
                case PERMISSION_REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream and, for ringtones, that the device has a phone; the first
     * failure shows its toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without a phone can't take a ringtone, but notification and alarm
                    // sounds still go through.
                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to a display name for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the maximum age as an
     * extra; PlaylistManagerReceiver handles the loaded and not-loaded replies.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.LOAD",
                null, this, Audio525846_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Starts an expansion: a playlist with the fixed id, automatic source, current modes and owner
     * class but no tracks is published through the manager's static slot, the four resource array
     * ids tell it what to expand, and it is asked to save afterwards. Refresh progress runs until
     * an expanded or expand-error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525846_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525846/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio525846_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525846_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525846_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525846_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525846_track_types);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position and then handles auto-play. A requested row starts only when the service is
     * stopped, or paused on a different playlist, so playback under way, or this list paused,
     * isn't interrupted. Without a playlist or service nothing is consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists replace its data so the RecyclerView keeps
        // the same adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio525846));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            // Start the requested track unless this playlist is already active in the service
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested index is consumed even when the service's state kept it from
                // playing.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes the row current, then, when the adapter has an item there and the service is known,
     * gives the service this playlist and sends a play intent for the row. If the binding was
     * released, the same intent binds again and the controls refresh when the connection arrives;
     * otherwise they refresh now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // A position the adapter has no item for never reaches the service, though the playlist's
        // current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces the title view to be looked up again on the next write.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Returns the saved shuffle mode, or else the playlist's or the service's.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // getString supplies SEQUENTIAL when nothing is saved, so whenever preferences exist they
        // decide, and the playlist or service mode is only a fallback.
        Playlist.ShuffleMode mode = null;
        mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns the saved repeat mode, or else the playlist's or the service's.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Load saved repeatMode from preferences file.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        // valueOf throws IllegalArgumentException if the stored text isn't a constant name; with
        // nothing stored the default OFF is used.
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String mode = preferences.getString(PREFS_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Load saved shuffleMode from preferences file.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String mode = preferences.getString(PREFS_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * The modes live in this shared file, while the list position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row stored by saveListPosition, or row 0 when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences preferences;
        int listIndex;
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt(STATE_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, 0 when none is, plus the playlist's playback state
     * and current index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        SharedPreferences preferences;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(STATE_PLAYBACK_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks the seek bar up if needed, then shows position 0.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the service holds a playlist matching this one, whether or not audio is playing;
     * most controls act on the service only then.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null uri or one equal to lastBadHtml; any other uri counts as new.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Resolves a cached file name through the cache service and checks the file on disk; false
     * without the service or for an empty name. Called from CacheSyncTask's background thread.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Checks whether this app may change system settings such as ringtones.
     */
    private boolean canWriteSettings() {
        // Before Android M there is no runtime check for this, so the result is true there.
        boolean result;
        // From Android M on, the user must grant WRITE_SETTINGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Stores the pending request and asks whether to open the system screen where the user grants
     * write-settings access for this package; the request code brings the answer back to
     * onActivityResult. Cancel or dismissing the dialog drops the pending request.
     */
    private void requestWriteSettingsAndSetRingtone(int request, int type) {
        pendingPermissionRequest = request;
        pendingPermissionType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                        startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Checks whether the device has a phone radio.
     */
    private boolean hasCellularPhone() {
        // Counts a device as having a phone unless its telephony service reports no phone type; a
        // missing telephony service also counts as a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage is rejected.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the refresh progress, or remembers to show it once the menu item exists.
     */
    private void showRefreshAction() {
        // Expands the refresh entry's action view at once, or sets startProgressWhenReady so
        // onCreateOptionsMenu does it when the menu is built.
        boolean showLater;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showLater = false;
        } else {
            showLater = true;
        }
        startProgressWhenReady = showLater;
    }

    /**
     * Collapses the refresh action and cancels any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the transport bar with the service. While the service holds this playlist the seek bar
     * is enabled; if a track is prepared, its range, position and both times are filled and the
     * once-a-second updater starts when playing. Otherwise the bar is disabled, times read 0:00,
     * the title shows the no-track text, blinking stops and rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean playingOrPaused = audioService.isPrepared();
                if (playingOrPaused) {
                    // The seek range is the track duration reported by the service, so progress
                    // and seek positions share its units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when unknown: view not yet looked up, no text, or
                    // the no-track text; any other text already shown is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionString = "0:00";
                    // A position or duration of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(positionString);
                    int duration = audioService.getDuration();
                    positionString = "0:00";
                    if (duration != -1) {
                        positionString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(positionString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is in the service; the time
                // text follows the thumb regardless.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // The buttons follow the service's playing flag, further narrowed to this playlist
                // by updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping also makes the time visible, so it isn't left hidden mid-blink; nothing happens
     * before the time view is looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Publishes the playlist through the manager's static slot before starting the save, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.action.SAVE",
                null, this, Audio525846_PlaylistManager.class);
        saveIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio525846_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the given playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping its position. If the service holds a
        // playlist not equal to this activity's that still matches the new one, the current row
        // comes from the service playlist when its item is the one playing, otherwise from looking
        // that item up in the new list by item and then by uri. Example: the service is on an item
        // at row 4 of its copy that sits at row 6 in the new one, so the new list's current index
        // becomes 6. A non-matching service playlist is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // If the service already holds this activity's playlist, no index mapping is
                // needed; only the playback state is copied.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int newTrackIndex = serviceList.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item is the one
                    // the service is on; -1 or a mismatch triggers the lookup.
                    if (newTrackIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            newTrackIndex = newPlaylist.indexOf(currentServiceItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // An index not found stays -1 and leaves the new list's current row unchanged.
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Callable from any thread: clears the fetch state, then on the main thread removes the
     * progress dialog, stores the details and shows the track-info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With real info the title gets two line breaks and the song title
     * appended, and the stream section lists status, current and unique listeners, peak and
     * maximum listeners and bitrate, one per line; status 0 reads offline, anything else online.
     * Only the exact empty() instance counts as no info. Artist, album and year are cleared and
     * the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String status;
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            status = getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            status += newLine;
            status += getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            status += newLine;
            status += getString(R.string.metadata_peak_listeners, info.peakListeners);
            status += newLine;
            status += getString(R.string.metadata_max_listeners, info.maxListeners);
            status += newLine;
            status += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // The track info callbacks call these for the steps showTrackInfo does inline.
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Updates the local playlist, shuffling it when shuffle is chosen, then the service's
     * playlist, which is shuffled too unless it already has the same order, as when both are one
     * instance already shuffled above. The indicator is redrawn, the mode is saved and any message
     * is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service;
        if (audioService != null) {
            service = audioService.getPlaylist();
        } else {
            service = null;
        }
        if (service != null) {
            service.shuffleMode = mode;
            // Without a local playlist, the service copy is shuffled whenever shuffle is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !service.hasSameOrder(playlist) : true)) {
                // The service holds a separate playlist instance, so shuffle it too
                service.shuffle();
            }
        }
        // Update the permanent mode indicator.
        updateShuffleIndicator(mode);
        // Save the setting in a preference
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on tints the icon with the icon colour; sequential resets the icon and tints it with
     * the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = toolbarIconColor;
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * All tracks and one track use the icon colour and differ by icon; off uses the plain repeat
     * icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = toolbarIconColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = toolbarIconColor;
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, redraws the indicator, saves the mode
     * and shows any message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Save the setting in a preference
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a Toast message, reusing the same Toast instance.
     *
     * @param message
     */
    private void showToast(String message) {
        // Consecutive messages replace the text of one toast instead of queueing a new toast each
        // time.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the view isn't found, so a later refresh and the saved state
     * still see the latest text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * -1 takes the toolbar theme's primary text colour for icons and texts; any other value is
     * used as given. The indicators get the theme's secondary text colour, with the icon colour as
     * fallback. If the theme attribute is missing and -1 is passed, the previous icon colour
     * stays.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            // Use the toolbar theme's default
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                statusBarColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
                toolbarIconColor = statusBarColor;
            }
        } else {
            toolbarIconColor = statusBarColor;
        }
        accentColor = toolbarIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), toolbarIconColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
    }

    /************************************
     *
     * Receivers
     *
     ***********************************/

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the set-ringtone service's result and error actions.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist must not overwrite this activity's controls.
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {

                // Respond to playback state change
                String playerState = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);
                switch (state) {
                    // Preparing shows the new title and the pause button; Stopped resets the bar
                    // and clears a real title; Playing refreshes everything; Paused shows play and
                    // blinks the time. Rows are redrawn after each state change.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(Audio525846.this.getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                // Respond to playback position change
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Respond to new now-playing text
                String metadata = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; after a stop, new text blanks the title
                // instead whenever a real title is shown.
                if (metadata == null || metadata.length() == 0) {
                    metadata = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(Audio525846.this.getString(R.string.no_track))) {
                            metadata = "";
                        }
                    }
                }
                setTrackTitleText(metadata);

            } else if (!"com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                // Errors show the service's message in the title; a missing message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results and installs the delivered playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: the service counts as
                // following this activity when it has no playlist or a matching one.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Saved modes override those stored with the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525846_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again, now carrying the reapplied modes.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as a load, but the expansion was asked to save by itself, so no
                // save here; the progress ends either way.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio525846_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privator.med_abdelmutalib.Audio525846.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling: it ends the refresh progress. A status
                // string that isn't a PlaylistStatus name makes valueOf throw.
                String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /************************************
     *
     * Dialogs
     *
     ***********************************/

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds a managed dialog once per id; removeDialog forces a rebuild. The info dialog
        // keeps its inflated view in trackInfoView, and closing it by OK or cancel clears
        // showingTrackInfo. Cancelling the indeterminate progress dialog stops the task, forgets
        // the item and removes the dialog, so the next showDialog builds a new one and starts a
        // fresh fetch.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling does nothing further when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;

    }

    /************************************
     *
     * Utility classes
     *
     ***********************************/

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background reconciliation of each row's cache entry with the files on disk and the
         * service's state; doInBackground returns whether any entry changed, and onPostExecute
         * then redraws the rows. Everything is read through audio, which must be assigned before
         * execute, and the loops stop early once cancelled.
         */
        Audio525846 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean result = false;
            if (audio.playlist != null && audio.audioCacheService != null) {
                // The readability check gates keeping downloaded entries; the writability check
                // gates starting queued downloads.
                boolean allowCellularData = NetworkState.isCacheReadable();
                boolean hasWifi = NetworkState.isCacheWritable();
                if (audio.audioService != null) {
                    boolean playlistIsLinked = audio.playlist.matches(audio.audioService.getPlaylist());
                    // isCurrentItem is only acted on together with playlistIsLinked, so rows of an
                    // unrelated playlist are never marked as playing.
                    AudioItem currentItem = playlistIsLinked ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only rows with a cache entry are reconciled here; any row can still
                            // receive a playback state below.
                            if (audio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);
                                if (cacheItem.offline) {
                                    // A saved entry stays saved only while the cache can be
                                    // read and its file still exists on disk; otherwise the
                                    // saved flag is cleared.
                                    if (!(allowCellularData && audio.cachedFileExists(cacheItem.fileName))) {
                                        // The entry is marked, but its file is gone
                                        audio.audioCacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet flagged is flagged when its file
                                    // can be read, or reset to no state when it can't.
                                    if (allowCellularData && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while the cache can be written, and never for local
                                // files or live streams, which cannot be cached.
                                if (hasWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsLinked || !isCurrentItem)) {
                                    // Marked as playing, but it's not the current item
                                    audio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The row the service is on takes its state from the service:
                            // streaming or playing while playing, paused while paused; in any
                            // other state the row is left as it is.
                            if (playlistIsLinked && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                audio.audioCacheService.setItemState(key, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only saved flags and downloaded entries are checked;
                    // playback states are left untouched.
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (audio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);
                                if (cacheItem.offline) {
                                    if (allowCellularData && audio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCellularData && audio.cachedFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The boolean from doInBackground arrives boxed; rows are redrawn only when something
            // changed and the list still exists.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
