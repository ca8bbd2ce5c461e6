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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long-presses in
 * onCreateItemContextMenu, with the chosen entry coming back through onContextItemSelected.
 */
public class Audio525832 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameId, and it is only read
     * to fetch the app name used as fallback share text.
     */
    int themeIndex = -1;

    private static boolean defaultEnabled = true;

    /**
     * Set from the toolbar swatch and painted as the background of the music-controls bar.
     */
    private int toolbarColor;

    /**
     * Static, so every instance of this activity shares one helper; it is only used to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Remembers which sound slot (1 ringtone, 2 notification, 3 alarm) was asked for while a
     * permission prompt or the settings screen is open; -1 means nothing pending, and every grant,
     * denial or cancel path sets it back to -1.
     */
    private int pendingRequestType = -1;
    /**
     * Track index paired with pendingRequestType; cleared together with it so a later permission
     * result cannot apply to a stale track.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Placeholder tints only; applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, overwrites both before the controls are meant to be seen.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators in their off state; derived from the toolbar theme's
     * secondary text colour when that theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * This activity's own playlist; it is replaced either by the service's matching instance in
     * onServiceConnected or by the list a playlist-manager broadcast delivers, and may be null
     * until a load or expansion finishes.
     */
    private Playlist playlist;

    /**
     * Read through a weak reference in the binder, so it can be null even after a connection;
     * every use must check it.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onStop's unbind (or a disconnect); gates playTrack from
     * binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested so onStart does not issue a second bind while the first
     * is still outstanding; onStop clears it after unbinding.
     */
    private boolean bindPending = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to the track-title view, kept even when the view is missing and saved across
     * recreation; several places compare it with the no-track string to decide whether a new title
     * may replace it.
     */
    private String statusText;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on every blink tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean textBlinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the UI thread;
     * metadata callbacks use it to show or remove dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The refresh action; it exists only after onCreateOptionsMenu, and only when
     * needRefreshAction is true.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it once refreshItem is available, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Captured in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * True while the track-info dialog (id 2) is open; it and the trackInfo fields below are saved
     * in onSaveInstanceState and restored in onCreate so the dialog can be refilled after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info scroll view; captured when state is saved and reapplied
     * after the description is set.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated track-info layout; onPrepareDialog and onSaveInstanceState look its
     * children up by id.
     */
    View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose metadata the progress dialog (id 3) is fetching; onPrepareDialog reads it to
     * choose the fetch, and it is parcelled into saved state so a rotation mid-fetch can resume.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Non-null while a metadata fetch is live; listeners check it to ignore results after the user
     * cancelled, and onDestroy cancels whatever it holds.
     */
    CancellableTask trackInfoTask;

    /**
     * Written from the stream metadata task's error callback and read on the UI thread, hence
     * volatile; holds the URL whose status page could not be read so isNewHtml can skip fetching
     * it again.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the track resource arrays describe a playlist the manager must expand; decides
     * between loading/expanding and building the list directly, and whether onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once service and playlist are both present; onCreate sets it to
     * false and the consumers clear it after use.
     */
    private boolean autoPlayOnConnect;
    /**
     * Keeps the refresh action in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Cache service reached through cacheConnection; null until connected, so context-menu actions
     * fall back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheConnectionHolder cacheLoadTask;

    private final static String KEY_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private final static String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private final static String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String KEY_STATUS_TEXT = "StatusText";

    /**
     * These keys live in this activity's private preferences (getPreferences), while REPEAT_MODE
     * and PLAYLIST_MODE go into the named file returned by getPrefs.
     */
    private final static String LIST_INDEX_KEY = "listIndex";
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";
    private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Request code for the system write-settings screen; it is 50 so it cannot collide with the
     * permission request codes 1 to 3 that double as sound-type codes.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Handles binding to the audio service: it refreshes the controls, reconciles the playlists
     * and performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its weak service reference is read, so
            // audioService can be null here even though serviceBound is set to true.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled, so they reflect
            // whatever the service was already doing.
            refreshPlaybackUi();
            if (audioService != null && isOwnPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes: the service holds a non-empty list that matches ours and we adopt
            // its instance; it holds nothing or an empty list and it is given ours; it holds a
            // different non-empty list and both are left alone, so another screen's playback is
            // not interrupted.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // The service already plays our playlist, so adopt its instance
                        playlist = servicePlaylist;
                        // Every place that hands a playlist to the service also resets
                        // startPosition to 0 and clears the auto-resume flag, so playback
                        // starts from a known position.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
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
                // An explicit track from the launch intent wins over autoPlayOnConnect; for
                // example AutoPlayTrack=3 plays track 3 and clears both flags, whereas with -1 and
                // autoPlayOnConnect true track 0 plays.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnConnect = false;
                } else if (autoPlayOnConnect) {
                    playTrack(0);
                    autoPlayOnConnect = false;
                }
            }
            // Indicators are redrawn last because the modes may now come from the service's
            // playlist.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Handles binding to the cache service; the binder's weak reference is dereferenced at once,
     * so a null service here would throw.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then the activity-named cache file is
            // passed to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525832_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the holder on disconnect means no stale connection is reused after the
            // service goes away.
            cacheLoadTask = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the theme name used by this screen.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from a string-array resource, used by the base activity for parent
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-casing the constant makes this return "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Called by the base activity when toolbar colours are extracted; -1 for overallColor leaves
     * the controls background untouched, and -1 for accentColor makes applyThemeColors resolve a
     * colour from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int overallColor, int accentColor) {
        if (overallColor != -1) {
            toolbarColor = overallColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist itself is handed over through
        // the manager's static setter just before the service is started, so that call must come
        // first.
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.action.SAVE", null,
                this, Audio525832_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525832_playlist.json");
        Audio525832_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // True when the audio service is bound and plays this activity's playlist
    private boolean isOwnPlaylistActive() {
        // Null-safe: false when the service is unbound, when this screen has no playlist, or when
        // the service plays a list that does not match ours.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Attaches the playlist to the list view, restores the saved scroll position and then performs
     * any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given new playlists, which keeps its
        // listeners and row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio525832));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Scrolling happens after the data is attached so the saved position refers to the new
        // rows.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                // Auto-play starts only when the service is stopped, or paused on a different
                // list; a paused track of this same playlist is left paused. For example
                // AutoPlayTrack=2 with the service paused on our list plays nothing, yet the
                // request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, even if no track started, so
            // auto-play is attempted at most once.
            autoPlayOnConnect = false;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and starts
     * the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525832_PlaylistManager.class);
        // An empty playlist carrying id, shuffle and repeat modes and the owning class is
        // published first; the EXPAND intent then names the resource arrays from which its tracks
        // are built.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525832/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleModeOrDefault();
        builder.repeatMode = getRepeatModeOrDefault();
        builder.ownerClassName = this.getClass().getName();
        Audio525832_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525832_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525832_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525832_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525832_track_types);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525832_playlist.json");
        // Requests that the expanded list be saved too, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR broadcast whose
        // status is ERROR_EXPANDING.
        startRefreshProgress();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track selected in it when the service was already playing a compatible list.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers assign the new list to playlist before calling, so this compares
                // the service's list with newPlaylist itself; when they differ and do not match,
                // the service is playing something unrelated and is left untouched.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so the row indicators show
                // the state that is really in effect.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Expands the refresh action into its progress view when the menu exists; otherwise it only
     * records the wish so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Selects the track in this playlist, hands the playlist to the service and sends it the play
     * action with the track index, binding first if needed.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is dereferenced without a check, so this must only run after onCreate has
        // set it; without an adapter, an item at that index or a service, only the selection
        // changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached view makes the next setTrackTitleText look the title view up
            // again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the preferences;
     * commit writes synchronously so the next getRepeatModeOrDefault reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null for a silent change; the indicator button passes a message to
        // toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint; SHUFFLE keeps the current drawable
     * and uses the accent tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorId;

        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = inactiveColor;
                    break;
                case SHUFFLE:
                    colorId = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, redraws the indicator
     * and stores the mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        SharedPreferences prefs;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // When the service plays another screen's list, that list also takes the new mode, because
        // shuffle is a preference shared by this player.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when hasSameOrder reports a
                // different order from ours; when both fields hold one instance it was already
                // shuffled above.
                boolean hasSameItems = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!hasSameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * accent tint, ALL_TRACKS the plain icon in the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorId;

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorId = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Modes come from preferences first, so this reflects the stored choice rather than the
     * playlist's fields.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that tells them apart by the which argument; the
        // cancel listener covers back or outside taps, which call neither button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the sound right away when storage write permission is held; otherwise asks for it,
     * passing the sound-type code as request code so onRequestPermissionsResult can finish the
     * job.
     */
    private void setSoundOrRequestPermission(int requestCode, int selectedTrackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = selectedTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a reason, the request is sent only after the user
            // confirms; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request write external storage permission
                                        ActivityCompat.requestPermissions(Audio525832.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio525832.this.pendingRequestType);
                                        break;
                                    default:
                                    // Any button other than positive is treated like negative and
                                    // drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio525832.this.pendingRequestType = -1;
                                        Audio525832.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio525832.this.pendingRequestType = -1;
                                Audio525832.this.pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The request code maps to the sound type: 1 ringtone, 2 notification, 3 alarm; for
            // example code 2 calls setAsSound with TYPE_NOTIFICATION.
            switch (requestCode) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and, after confirmation, opens the system screen that grants this
     * package permission to write settings; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int selectedTrackIndex) {
        pendingRequestType = requestCode;
        pendingTrackIndex = selectedTrackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio525832.this.pendingRequestType = -1;
                                Audio525832.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio525832.this.pendingRequestType = -1;
                        Audio525832.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Delivers fetched metadata: the task and pending item are cleared at once so a late cancel
     * does nothing, then the UI thread swaps the progress dialog (id 3) for the track-info dialog
     * (id 2).
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    // Scroll offset is reset so a new track's info opens at the top, and
                    // showingTrackInfo must be true before showDialog because onPrepareDialog only
                    // fills the views when it is set.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // The members below are what the track-info callbacks call for the steps
    // showTrackInfo does inline.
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
     * Copies an item and its optional stream status into the trackInfo fields that onPrepareDialog
     * displays.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo) {
        String shoutcastInfo;

        // TrackInfo2.empty() is compared by reference; both null and that sentinel give a
        // title-only dialog with no stream-status section.
        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        } else {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line; for example item "Radio" with
            // song "Song" gives "Radio", line break, line break, "Song".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastInfo =
                    getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + separator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                    trackInfo.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always emptied here, so those dialog rows are hidden for
        // every track shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and for ringtones a phone radio present; the first failure shows a toast and nothing
     * is started.
     */
    private void setAsSound(int trackIndex, int toneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            } else {
                // The actual file copy and system-settings update happen in SetRingtoneService,
                // which receives the item, the playlist folder and the ring-tone type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", toneType);
                startService(intent);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; other values throw, but every caller in
     * this class passes one of the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    // Does phone have telephone service
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        //If null, then presume we have phone service.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A named preferences file, separate from this activity's getPreferences file, holding the
     * shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Blinking the current time marks the paused state; onServiceConnected, the PLAYLIST_LOADED
     * handler and the Paused broadcast start it.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored when stopping so the time is not left hidden halfway through a
        // blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each timer tick toggles the current-time view; with textBlinkVisible starting false, the
     * first tick hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * False for null; true unless the URL equals the last one whose status page failed, letting
     * live streams skip a fetch that already failed.
     */
    private boolean isNewHtml(String htmlToDownload) {
        return (htmlToDownload != null) && !htmlToDownload.equals(lastBadHtml);
    }

    /**
     * Needs the cache service to turn a cached file name into a path, then checks that file exists
     * on disk; false when the service is unbound or the name is empty.
     */
    private boolean isCachedFile(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * One Toast instance is reused, so rapid taps replace its text rather than queue several
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) together with the
     * playlist's playback state and current index; runs from onPause and before a refresh.
     */
    private void saveListPosition() {
        int firstVisiblePosition;
        SharedPreferences prefs;

        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored first row, 0 when absent, and scrolls there; a position past the end of the
     * new list is left to the layout manager.
     */
    private void restoreScrollPosition() {
        int defaultPosition = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollToPosition = prefs.getInt(LIST_INDEX_KEY, defaultPosition);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToPosition);
            }
        }
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored enum name is parsed with valueOf, so only names of existing constants can
            // be read back; the default is SEQUENTIAL.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as the shuffle preference, defaulting to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Since loadShufflePref returns a value whenever the preferences object exists, the playlist,
     * the service and SEQUENTIAL are consulted only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; callers pass 86400000 ms (24
     * hours) for normal loads and 0 when a track-info dialog or fetch must be resumed.
     */
    private void loadPlaylistWithMaxAge(long millisecs) {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.action.LOAD", null,
                this, Audio525832_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525832_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        startService(intent);
    }

    /**
     * Resolves the accent and inactive colours and tints every playback control with them.
     */
    private void applyThemeColors(int color) {
        // -1 means no colour from the swatch: the toolbar theme's primary text colour is used, and
        // if that theme attribute is missing accentColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // Falls back to the accent colour, then is replaced by the theme's secondary text colour
        // derived from the accent when the theme resolves.
        inactiveColor = accentColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat receive the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero; the seek bar is looked up again if onStop
     * cleared it.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even if the view cannot be found, so the intended title survives until
     * a view exists and into saved state.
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

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service, or disables them
     * when this screen's playlist is not the one playing.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isOwnPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so row indicators stop showing a playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when nothing better is shown: no view
                    // cached, no saved text, or the no-track text; otherwise an error or a title
                    // from a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    // The service reports -1 for an unknown position or duration, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater loop, which keeps rescheduling
                        // itself only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user act; programmatic setProgress calls from the
                        // updater would otherwise seek the player in a loop. The service seeks
                        // only while our list is active, but the time text always follows the
                        // drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isOwnPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the share text for an item: title with artist, album and year in parentheses, plus
     * the URI for shareable items, wrapped in the listening-to string; for example title "A",
     * artist "B", no album, year "2001" gives "A (B, 2001)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String title;
        String subTitle;
        String authorString;
        String year;
        boolean includeAuthor;
        boolean includeSubtitle;
        boolean includeYear;
        String subtitleString;

        subtitleString = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                authorString = audioItem.artist;
                subTitle = audioItem.album;
                year = audioItem.year;
                includeAuthor = authorString != null && authorString.length() > 0;
                includeSubtitle = subTitle != null && subTitle.length() > 0;
                includeYear = year != null && year.length() > 0;
                if (includeAuthor || includeSubtitle || includeYear) {
                    title += " (";
                    if (includeAuthor) {
                        title += authorString;
                        if (includeSubtitle) {
                            title += ", " + subTitle;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeSubtitle) {
                        title += subTitle;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A shareable item's URI is appended after a space, so the shared text links to
                // the track.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                subtitleString = title;
            } else {
                subTitle = audioItem.uri;
                if (subTitle != null && subTitle.length() > 0) {
                    subtitleString = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, subtitleString);
    }

    /**
     * Sets up views and listeners, restores saved dialog and menu state, then obtains a playlist
     * either by building it from resources or by asking the playlist manager to load or expand it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean handleResult;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525832_activity_title);

        // The music controls are inflated from a stub; NO_ID keeps the inflated root's own id from
        // its layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View viewStubImage = stub.inflate();
            if (viewStubImage == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null) view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.next);
        if (view != null) view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) view.setOnClickListener(this);
        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null) view.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have fixed size, letting RecyclerView skip measuring when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) themeIndex = AppInfo.getAppNameId(this);

        // handleResult becomes true when the track-info dialog was open or a fetch was pending; it
        // then forces a fresh playlist load with max age 0 further down.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            handleResult = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null) handleResult = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The saved title is shown at once so the bar is not blank until the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            handleResult = false;
        }

        intent = getIntent();
        // Auto-play is read only on first creation; a recreated activity does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnConnect = false;

        // While the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist, and the spinner resumes if it is expanding.
        if (Audio525832_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525832_track_types,
                        R.array.Audio525832_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525832_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525832_track_types,
                    R.array.Audio525832_track_files);
            // Expandable lists are loaded from the saved file, normally accepting a copy up to 24
            // hours old; a PLAYLIST_NOT_LOADED reply leads to expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistWithMaxAge((!showingTrackInfo && !handleResult) ? 86400000L : 0L);
            } else {
                // A fixed list is built straight from the four resource arrays and shown
                // immediately, with modes from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525832/playlist_5";
                builder = builder.addTracks(this, R.array.Audio525832_track_files,
                        R.array.Audio525832_track_titles, R.array.Audio525832_track_descriptions,
                        R.array.Audio525832_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleModeOrDefault();
                builder.repeatMode = getRepeatModeOrDefault();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Initial tinting from the toolbar theme; onToolbarSwatchReady may later recolour with
        // extracted colours.
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service unless a bind is already pending or done, registers the local
     * receivers, and shows the controls in their current state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries the START action and player type 0; binding with
            // BIND_AUTO_CREATE creates the service if needed.
            intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so one registration exists per start.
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
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Until the service connects this draws the disabled, no-track state.
        refreshPlaybackUi();
    }

    /**
     * Releases everything onStart acquired, after first saving an expandable playlist if the
     * manager is not already saving or expanding.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio525832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the cache sync interrupts its per-item loop, which checks isCancelled each
        // iteration.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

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

        // Cached views are dropped so the next start finds them again; the spinner is collapsed
        // and its pending request cleared.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * For expandable playlists, refreshes ads and follows up on what the manager last did: an
     * expanded list is expanded again, a saved one is reloaded with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525832_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so a later
        // restoreScrollPosition finds them even if the process is killed.
        saveListPosition();
        // Reset here because onRetainCustomNonConfigurationInstance sets it during a configuration
        // change, before this pause's successor.
        retainingConfig = false;
    }

    /**
     * Cancels a running metadata fetch and the blink timer and drops the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen closes, a pending request goes on to the
        // storage-permission step if writing is now allowed; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundOrRequestPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types, so a granted result sets the matching sound; a
        // denial does nothing visible.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including ones passed to the base class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows exactly one of play and pause; pause appears only when the caller says the player is
     * playing and our playlist is the one in the service.
     */
    private void updatePlayPauseButtons(boolean checkState) {
        final boolean showPauseButton = checkState && isOwnPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service's position once a second while it plays and mirrors it on the seek bar and
     * time text; it stops rescheduling as soon as the service is not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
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
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Saves dialog state, flags and the status text; onCreate reads them back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedOutState) {
        super.onSaveInstanceState(savedOutState);

        if (pendingTrackInfoItem != null) {
            savedOutState.putParcelable(KEY_PENDING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        savedOutState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedOutState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previously stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedOutState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedOutState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedOutState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedOutState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedOutState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedOutState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedOutState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedOutState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedOutState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedOutState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedOutState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: id 2 is the track-info dialog, id 3 the indeterminate progress shown while
     * metadata is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and clears trackInfoTask, which
                // makes late listener callbacks do nothing; removeDialog forces it to be created
                // anew next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    /**
     * For id 2 fills the track-info views; for id 3 starts the metadata fetch for
     * pendingTrackInfoItem, since managed dialogs run this on every showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View view;

        switch (id) {
            case 2:
                // Fields are filled only while showingTrackInfo is true; the dialog's OK and
                // cancel handlers set it to false.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each of the artist, album, year, stream-status and description sections uses
                    // the same rule: heading, divider and text are shown when the value is
                    // non-empty and hidden otherwise.
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would clamp to zero.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams query the stream's status page, unless that URL already failed
                    // before, in which case an empty result is shown right away.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            ShoutcastMetadataTask.DownloadListener listener = new ShoutcastMetadataTask.DownloadListener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    if (trackInfoTask != null) { // If not cancelled
                                        showTrackInfo(item, trackInfo);
                                    }
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    if (trackInfoTask != null) { // If not cancelled
                                        // Only the no-status-page and unreadable-page errors mark
                                        // the URL as bad; other errors leave it eligible for
                                        // another try, and in every error case the progress dialog
                                        // stays open until cancelled.
                                        if (errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE
                                                || errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE) lastBadHtml = url;
                                    }
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    }
                    pendingTrackInfoItem = item;
                    // For files and remote tracks the fetched info is not used: null is passed on,
                    // so the dialog shows only title and description.
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (trackInfoTask != null) { // If not cancelled
                                showTrackInfo(item, null);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetPath = item.uri;
                            String folderPath = playlist != null ? playlist.folder : null;
                            // Asset tracks live under the playlist folder when one is set; for
                            // example folder "music" and item "a.mp3" open "music/a.mp3".
                            String path = folderPath != null && !"".equals(folderPath)
                                    ? folderPath + "/" + assetPath : assetPath;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed again.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu, shows share as an action when enabled, and keeps the refresh
     * action only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater;
        MenuItem menuItem;

        menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshItem is set.
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base activity's three-argument variant finishes the menu setup.
        return (super.onCreateOptionsMenu(menuInflater, menu, true));
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem shuffleItem;
        int shuffleOptionToSelect;

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                shuffleOptionToSelect = getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = subMenu.findItem(shuffleOptionToSelect);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        shuffleOptionToSelect = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleOptionToSelect = R.id.repeat_mode_all;
                        break;
                    default:
                        shuffleOptionToSelect = R.id.repeat_mode_off;
                        break;
                }
                shuffleItem = subMenu.findItem(shuffleOptionToSelect);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; a false result lets the base class also see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // The list scrolls to the current track; only without one does a toast say so.
                if (playlist != null && playlist.getCurrentIndex() != -1 && layoutManager != null) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retVal = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt so it can be restored
                // afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes apply only when a playlist exists; otherwise the item is passed
                // on.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;
            case R.id.share:
                String playingText = "";

                // Share text comes from the service when it has a prepared track, otherwise from
                // this playlist's current item, and finally falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (playingText.length() > 0) playingText += " ";
                        playingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(share);

                retVal = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items return false after applying the mode, so the base class also
                // receives them.
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        int resourceId;

        if (view == null) {
            return;
        }
        resourceId = view.getId();

        // Play hands this playlist to the service and plays its current index; a null playlist
        // sends index 0.
        if (resourceId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (resourceId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (resourceId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (resourceId == R.id.prev) {
            // Previous and next go through the service only when it plays our list; otherwise just
            // this playlist's selection moves and the rows are redrawn.
            if (isOwnPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.next) {
            if (isOwnPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (resourceId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and toasts the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (resourceId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the track index as item id and the action as group id, matching
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 opens the progress dialog, whose preparation starts the metadata fetch for this
        // item.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a ringtone, notification or alarm sound; the write-settings grant is
        // handled first and then storage permission.
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundOrRequestPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Group 4 shares the item's now-playing text with any app that accepts plain text.
                if (showShareOption) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String playingText = getNowPlayingText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, playingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            case 11:
                // Group 11 downloads a track and plays it once cached: the play request is wrapped
                // in a PendingIntent that the cache service fires after the download, and it
                // carries a second PendingIntent that reloads the saved playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next();
                        // PendingIntents with equal codes and matching intents would otherwise be
                        // merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525832_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio525832_PlaylistManager.createLoadIntent(this, "Audio525832_playlist.json");
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // Download the track and start playing it once it is cached
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without auto-play; live streams and items that are not
                // downloadable are ignored.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the track.
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop, but only when the track is the current one of
                // our playlist in the service.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 restarts the current track from 0 if it is playing from our list and
                // resets the cached size; for other tracks it only resets the cached size, which
                // needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes a cached item, through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the long-press menu for one row; every entry carries the track index as item id and
     * the action as group id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching
            // setAsSound's refusal without one.
            if (showRingtoneOption && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts on the controls, but only while the service plays this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String text;
            int position;

            action = intent.getAction();
            if (!isOwnPlaylistActive()) {
                return;
            }
            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf parses it.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // while loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // Playing does a full refresh, which also starts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string; while stopped a real text is blanked if
                // a title is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
                return;
            }
            // Only the ERROR action reaches this branch; TRACK_CHANGED broadcasts end here with no
            // effect.
            if (!"com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)
                    && "com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                text = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitleText(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist-manager results into a new playlist for the list and the service, and
     * controls the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            if ("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // our previous one, so it may take the new list.
                final boolean audioServiceInitialized = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Stored modes override the ones inside the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist localPlaylist = Audio525832_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();
                    // The loaded list is saved again right away so the saved file carries the
                    // current modes.
                    savePlaylist();

                    if (audioServiceInitialized) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isOwnPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A missing or too-old saved list triggers a full expansion.
            if ("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same update as a load, but without saving, since the EXPAND request already asked
            // the manager to save, and it ends the spinner.
            if ("com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean audioServiceInitialized = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleModeOrDefault();

                Playlist localPlaylist = Audio525832_PlaylistManager.getCurrentPlaylist();
                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    updateIndicators();

                    if (audioServiceInitialized) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privator.med_abdelmutalib.Audio525832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only ERROR_EXPANDING has an effect, stopping
                // the spinner.
                statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache state with network conditions and current
     * playback, then redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525832 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            String itemUrl;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // isOnWiFi comes from NetworkState.isCacheReadable and isAllowedCellular from
                // isCacheWritable; downloaded files are kept only under the first, queued
                // downloads start only under the second.
                boolean isOnWiFi = NetworkState.isCacheReadable();
                boolean isAllowedCellular = NetworkState.isCacheWritable();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no track of ours counts as the one playing.
                    AudioItem currentPlayingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked each iteration so onStop's cancel stops the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        itemUrl = item.uri;

                        boolean sameItem = item.isSameAs(currentPlayingItem);
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheInfo = activity.audioCacheService.getItem(itemUrl);
                            if (cacheInfo.offline) {
                                // Items kept cached stay so only while the cache can be read and the file is present;
                                // otherwise the keep flag is cleared.
                                if (!(isOnWiFi && activity.isCachedFile(cacheInfo.fileName))) {
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean keepCached =
                                        (isOnWiFi && activity.isCachedFile(cacheInfo.fileName));
                                if (keepCached) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheInfo.state;
                            // Queued downloads start only while the cache can be written.
                            if (isAllowedCellular && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !sameItem)) {
                                activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item is stamped STREAMING or PLAYING while playing, PAUSED
                        // while paused, and left alone when stopped.
                        if (isPlaying && sameItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemState(itemUrl,
                                        activity.audioService.isStreaming() ?
                                                CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the keep flags and downloaded states are
                    // reconciled; queued downloads and playing states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        itemUrl = item.uri;

                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheInfo = activity.audioCacheService.getItem(itemUrl);
                            if (cacheInfo.offline) {
                                if (isOnWiFi && activity.isCachedFile(cacheInfo.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(itemUrl, false);
                            } else {
                                if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean keepCached =
                                        (isOnWiFi && activity.isCachedFile(cacheInfo.fileName));

                                if (keepCached) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed, so doInBackground must return a Boolean, which its boolean
            // local guarantees.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }
}
