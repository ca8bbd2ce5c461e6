/*
 * Runs a screen that lists a playlist of audio tracks and drives playback through a bound audio
 * service, with transport buttons, a seek bar and shuffle and repeat controls. The playlist is
 * built straight from resource arrays, or, when those arrays call for expansion, is loaded,
 * expanded and saved as a JSON file by a separate playlist manager service that answers with local
 * broadcasts. The activity and the service each hold a playlist, and when the two match the
 * activity adopts or hands over a shared instance so the current index and playback state stay in
 * step. Service, ringtone and playlist-manager broadcasts are received only between onStart and
 * onStop, where binding and unbinding also happen. Long-pressing a row offers track info, which
 * fetches metadata behind a progress dialog, and setting a track as ringtone, notification or
 * alarm sound, which first passes a write-settings check and a storage permission check, plus
 * sharing and cache actions keyed by menu group id.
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
 * Acts as its own click listener for the transport and indicator buttons, and as the adapter's row
 * click and row context menu listener, so every user action on the list and controls enters
 * through the methods below.
 */
public class Audio525826 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; only isParentReachable
     * reads it here.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * Lowercases the type name and appends a suffix, so it returns "audio_event"; call sites
     * discard the value.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Action waiting on a permission step: 1 ringtone, 2 notification sound, 3 alarm sound; -1
     * means nothing is waiting.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist row the waiting action applies to, paired with pendingPermissionRequest and reset
     * to -1 with it.
     */
    private int pendingPermissionCode = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether later broadcasts
     * may overwrite or blank the title.
     */
    private String statusText;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525826_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" style name to the shared helper, which decides whether the parent
        // screen can be navigated to.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set only by audioServiceConnection and cleared in onDestroy; every use first checks it for
     * null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;

    /**
     * Set true and false by cacheServiceConnection; audioCacheService below is usable only while a
     * connection is up, so the context menu falls back to starting the cache service with an
     * intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Local broadcasts stay inside the app process; the same manager registers and unregisters all
     * three receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The three receiver fields double as "registered" flags: non-null from onStart to onStop, so
     * onStart never registers a second copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2) and filled in
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved across recreation and restored by a posted scrollTo
     * once the dialog is laid out; zero for each freshly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, saved and restored with the instance
     * state, and each empty or null one hides its heading, divider and text in the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata lookup is in progress; non-null while progress dialog 3 is up, and
     * saved so a recreated activity re-runs the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    CancellableTask trackInfoTask;
    /**
     * Compared with a live stream's URI before a stream metadata lookup; when equal, the lookup is
     * skipped and empty info is shown. Volatile makes writes from any thread visible to readers.
     */
    volatile String lastBadHtml;

    /**
     * Which visibility the next blink tick applies to the current-time label.
     */
    private boolean titleBlinkOn = false;

    /**
     * True when the resource arrays call for the playlist manager to expand the playlist; it
     * decides whether onStop saves to file and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready; consumed by
     * onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item captured from the options menu only when needRefreshAction holds;
     * showRefreshAction expands its action view to show progress.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when progress was requested before the options menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while track info dialog 2 is meant to be showing; cleared by its OK button or cancel,
     * and saved so the dialog keeps its state on recreation.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist; it may be swapped for the service's own instance when the two match,
     * or for the manager's current playlist after a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHolder cacheServiceHandle;

    /**
     * Views are looked up lazily on first use; titleView and seekBar are cleared in onStop so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppInfo; used to put the app name into share text.
     */
    int themeId = -1;

    /**
     * Refreshed from podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * One toast is reused so a new message replaces the text of the current one instead of
     * queueing another toast.
     */
    private Toast toast = null;

    /**
     * ARGB defaults (alpha 0xDF, about 87 percent, over white) used until applyThemeColors derives
     * colours from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between connection and unbind; serviceBindingStarted stops a second
     * bindService call while a bind is still in flight. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;

    /**
     * These flags decide which context menu entries are added and whether the share action stays
     * in the options menu; all start enabled.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play on first start, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Callbacks for binding to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds; it takes the service from the binder,
        // refreshes the controls, reconciles playlists and then starts any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast requires the service to return a ServiceBinder from onBind.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateUi();

            // Blink the current time while the current playlist is paused
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused track shows its current time blinking, so the blink is restarted on
                // reconnect.
                startBlinking();
            }

            // Sync the playlists of the activity and the service
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier visit or from another
                // screen.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Matching playlists are unified onto the service's instance so the current
                    // index and playback state shown by the list are the ones the service plays;
                    // startPosition 0 and no auto resume stop playback resuming from an old
                    // offset.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // The adapter still points at the old instance and must be given the
                        // shared one to show the service's current row.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or absent service playlist is replaced by this screen's one; a
                    // non-empty service playlist that does not match is left alone, so the service
                    // keeps playing it.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launch intent wins over the generic auto-play
                // request; both are cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed whether or not a playlist was reconciled, since
            // getShuffleMode and getRepeatMode may now fall back to the service.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; the audioService reference and serviceBindingStarted keep
            // their values.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Same cast contract as the audio service connection; the cache service is then told
            // which cache file to use.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache is selected before the per-activity file name is passed to
            // mergeAndDeleteCache, so entries from that file go into the selected cache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525826_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The handle is cleared along with the flag; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; the tick interval
     * belongs to BlinkTimer. Nothing happens before the label has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the playback position and shows it on the seek bar and time label; it
     * reposts itself every 1000 ms only while the service reports playing, so pausing or stopping
     * ends the chain after one more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means none is known; the bar is set to -1 and the label to
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Mirrors the service's broadcasts into the controls, but only while this screen's playlist
     * matches the service's, so playback of another playlist does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is loading: show its title, show the pause button, stop blinking
                    // and rewind the bar and time label.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title, unless it already shows the no_track text, which
                    // is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // updateUi sets the duration and restarts the once-a-second progress updater.
                    case Playing:
                        updateUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows draw their state from the shared playlist, so the whole list is redrawn
                // after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // A seek done by the service moves the bar and label; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes no_track; while stopped, a non-empty text is
                // replaced with a blank title unless the title already shows no_track; otherwise
                // the text is shown.
                String nowPlaying = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {

                // A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted without
     * changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // None of the audio cache service broadcasts need to be handled
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces this screen's one, a
     * failed load triggers an expand, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service on this playlist only if it already plays it
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        isPlaying = false;
                    }
                }
                // Modes are read before the swap and copied onto the new playlist, so the user's
                // shuffle and repeat choice carries over to it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Switch over to new playlist
                Playlist newPlaylist = Audio525826_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves everything unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over to the new playlist when
                    // both describe the same list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    // A freshly loaded playlist is written back through the manager.
                    savePlaylistToFile();

                    // When the service was on this playlist or had none, it is given the new
                    // instance and restarts from offset 0.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateUi();

                    // Restarts the paused-time blink if the service is paused on the new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                loadExpandedPlaylist();
            } else if ("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload the playlist now that it is expanded
                boolean isPlaying = false;
                if (audioService != null) {
                    isPlaying = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist)) {
                        isPlaying = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same swap as for a loaded playlist, but without saving, since the expand request
                // already asks the manager to save after expanding.
                Playlist newPlaylist = Audio525826_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, ending the refresh progress.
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

    /**
     * Background pass that reconciles cache entries for every track in the playlist with the files
     * on disk, the network flags and the service's current track, and returns whether any entry
     * changed. The audio field must be set before execute, since every step reads through it; each
     * loop checks isCancelled so cancel(true) from onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525826 audio;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = audio.playlist;
            boolean changedCache = false;
            if (currentPlaylist != null && audio.audioCacheService != null) {
                // offlineMode gates keeping or granting the offline flag, and startDownloads gates
                // starting queued downloads.
                boolean offlineMode = NetworkState.isCacheReadable();
                boolean startDownloads = NetworkState.isCacheWritable();

                if (audio.audioService != null) {
                    boolean isCurrentPlaylist = audio.playlist.matches(audio.audioService.getPlaylist());

                    // An empty item stands in when the service is on another playlist, so no row
                    // there counts as the current track.
                    AudioItem currentItem = isCurrentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem listItem = audio.playlist.getItem(i);
                        if (listItem != null) {
                            String key = listItem.uri;
                            boolean isCurrentTrack = listItem.isSameAs(currentItem);

                            if (audio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                // An offline entry stays offline only while cached files are
                                // readable and its file exists; otherwise the flag is cleared.
                                if (cacheItem.offline) {
                                    if (!(offlineMode && audio.cacheFileExists(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemFlag(key, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineMode && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued downloads start when writing is possible, and only for
                                // downloadable items that are not live streams.
                                if (startDownloads && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // Start pending downloads when the device is online
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        audio.audioCacheService.download(listItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    audio.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // The current track copies the service state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change when stopped.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                // Update from the service's track state
                                if (audio.audioService.isPlaying()) {
                                    audio.audioCacheService.setItemState(key,
                                            audio.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changedCache = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the offline and downloaded reconciliation runs;
                    // continue skips entries that need no change so they are not counted.
                    int playlistSize = audio.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem listItem = audio.playlist.getItem(i);
                        if (listItem != null) {
                            String key = listItem.uri;

                            if (audio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(key);

                                if (cacheItem.offline) {
                                    if (offlineMode && audio.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineMode && audio.cacheFileExists(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        audio.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService cacheService = audio.audioCacheService;
            }
            return changedCache;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCache = (Boolean) result;
            // Only update list icons if the cache has changed
            if (!isCancelled() && changedCache && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the
     * service maps the name to a path that is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service, keeping the service's current track when the new list
     * describes the same playlist. If the service already holds a playlist that is not the
     * activity's playlist and does not match the new one, it returns without touching the service.
     * Otherwise the service's current item is located in the new list, first through the old index
     * if that still points at the same item, then by item, then by URI, and the new list takes
     * over the playback state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.validate();
                if (!oldServicePlaylist.equals(playlist)) {
                    if (!oldServicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the track that is current in the old playlist
                    int index = oldServicePlaylist.getCurrentIndex();
                    // Worked case: old index 3 holds item X but the service now plays Y; if Y sits
                    // at row 5 of the new list, index becomes 5; if Y is found by neither item nor
                    // URI, index stays -1 and the new list's current index is left as it was.
                    if (index == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached whenever the service is bound and newPlaylist is non-null, except for the
            // early return above; startPosition 0 stops a new track starting at an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The bar may have been cleared by onStop, so it is looked up again before zeroing.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators follow the saved modes, falling back to the playlist or service when the
     * saved value is null.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as -1 for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the row position, which
     * onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a device with phone service.
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice using the group id as the action and the item id as the
     * row; an item id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the row and shows progress dialog 3; onPrepareDialog(3) then starts the metadata
        // lookup for that stored item.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound-setting actions check write-settings access first; without it the settings
            // screen is offered and the action resumes from onActivityResult, and with it the
            // storage permission step follows.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Shares the row's formatted now-playing text as plain text, or the app-name text
                // when the formatted text is empty.
                if (showShareOption) {
                    Intent sharingIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String itemName = getNowPlayingText(audioItem);
                            if (itemName.length() == 0) {
                                itemName = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11:
                // Download the item, then play it
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Fresh request codes matter because PendingIntents whose intents differ
                        // only in extras are treated as the same; with flag 0, a repeated request
                        // code would return the earlier PLAY intent with the earlier row.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = this.playlist;
                        String itemName = audioItem.title;

                        Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525826_PlaylistManager.getPackagePrefix());

                        if (itemName != null && !itemName.isEmpty()) {
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", itemName);
                        }

                        Intent loadIntent = Audio525826_PlaylistManager.createLoadIntent(this, "Audio525826_playlist.json");
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Starts the audio service once the download is completed
                        PendingIntent loadAudioIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (loadAudioIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the URI, autoplay
                            // flag and pending intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, loadAudioIntent);
                            } else {
                                Intent intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", loadAudioIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing, under the same downloadable and not-live-stream rule.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the row is the current track of the playlist the service
                // is playing.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop uses the same current-track test as pause.
                if (audioService != null && this.playlist != null
                        && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinding the current track seeks the service to 0 and zeroes its cached size;
                // any other row only has its cached size zeroed, which requires a bound cache
                // service; the list is redrawn only when something was reset.
                if (audioService != null && this.playlist != null) {
                    boolean reset = false;

                    if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached copy, directly when the cache service is bound and
                // otherwise through a DELETE intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Sets up controls and list, restores saved state, then either builds the playlist from
     * resources or asks the manager to load or expand it; binding to the service waits until
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525826_activity_title);

        // Inflate the music controls, or hide the stub if inflating fails
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the id declared inside the inflated layout; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, so missing buttons are skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo;
        if (savedInstanceState != null) {
            // A saved lookup in progress also counts as showing info, so the playlist refresh
            // below uses no max age.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // The saved expandability is used when the manager is still busy below, since it is
            // then not recomputed.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent startIntent = this.getIntent();
        // The auto-play row is read only on a fresh start, so recreating the screen after rotation
        // does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not loading or expanding, the playlist source is chosen here;
        // otherwise its pending broadcast will deliver it.
        if (!Audio525826_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio525826_track_types,
                    R.array.Audio525826_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000), passed as the file's maximum age;
                // with an info dialog showing or pending, 0 is passed instead.
                refreshPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built in memory from the four resource arrays,
                // tagged with this class as owner and the saved modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525826/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio525826_track_files,
                        R.array.Audio525826_track_titles,
                        R.array.Audio525826_track_descriptions,
                        R.array.Audio525826_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; a recreation keeps the restored
                // values.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio525826_track_types,
                        R.array.Audio525826_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expand shows the refresh progress, deferred until the menu exists if
            // needed.
            if (Audio525826_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the colours to be derived from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track info and title state; the scroll offset is read from the live dialog only
     * while it is showing, otherwise no offset is written and restore gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // PREFERENCES -->
    private static final String PREFS_FILE = "com.privator.med_abdelmutalib.AudioActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * A missing value gives SEQUENTIAL; a stored string that names no ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * The fallbacks (playlist, then service, then SEQUENTIAL) apply only when the saved value
     * comes back null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Applies a shuffle mode to both playlists, saves it and shows an optional toast. Turning
     * shuffle on reshuffles the local playlist, and the service's playlist is shuffled only when
     * its order differs from the local one, so a single shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_PLAYLIST_MODE, playlistMode.name());
                // commit writes synchronously, so the value is on disk before the toast.
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the active colour; any other mode resets the
     * shuffle icon and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicatorButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A missing value gives OFF; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same fallback order as getShuffleMode: playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
     * Repeat mode goes to the service and the local playlist separately, since they may be
     * different instances.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the plain icon in the inactive colour; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or row 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 (no row fully visible) is stored as row 0; playback state and current index are stored
     * only when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The test used throughout to decide whether the service's state belongs to this screen; false
     * while unbound or without a playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // PREFERENCES

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows share as an action button or removes it, and keeps the refresh item only when a
        // refresh is possible, starting its deferred progress now that the item exists.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem trackShareItem = menu.findItem(R.id.share);
            if (trackShareItem != null) {
                trackShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (trackShareItem != null) {
                    trackShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    trackShareItem.setIcon(R.drawable.ic_share_black_24dp);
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is the
     * indeterminate lookup progress, whose cancel stops the task and removes the dialog so the
     * next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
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
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each show: dialog 2 is filled from the trackInfo fields, and dialog 3 starts the
     * metadata lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                if (showingTrackInfo) {
                    final View itemView = trackInfoView;
                    if (itemView != null) {
                        TextView textView;
                        String text;

                        // TITLE

                        textView = (TextView) itemView.findViewById(R.id.title_text);
                        // The title row is always shown, with a fallback text when the title is
                        // empty.
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        // ARTIST

                        View artistHeading = itemView.findViewById(R.id.artist_heading);
                        // Artist, album, year, stream status and description each show heading,
                        // divider and text when non-empty and hide all three otherwise.
                        View artistLine = itemView.findViewById(R.id.artist_line);
                        textView = (TextView) itemView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            text = trackInfoArtist;
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // ALBUM

                        View albumHeading = itemView.findViewById(R.id.album_heading);
                        View albumLine = itemView.findViewById(R.id.album_line);
                        textView = (TextView) itemView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            text = trackInfoAlbum;
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // YEAR

                        View yearHeading = itemView.findViewById(R.id.year_heading);
                        View yearLine = itemView.findViewById(R.id.year_line);
                        textView = (TextView) itemView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            text = trackInfoYear;
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // SHOUTCAST

                        View shoutcastHeading = itemView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = itemView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) itemView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            text = trackInfoShoutcast;
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // DESCRIPTION
                        View descriptionHeading = itemView.findViewById(R.id.description_heading);
                        View descriptionLine = itemView.findViewById(R.id.description_line);
                        textView = (TextView) itemView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            text = trackInfoDescription;
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(text);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) itemView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content; scrolling earlier would have no height to move
                                    // within.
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
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Picks the lookup by item kind: live streams fetch stream metadata, bundled
                // assets read tags from an asset file descriptor, and other items fetch tags
                // remotely. Each task reports to a listener that later calls showTrackInfo.
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI equals lastBadHtml skips the network and shows
                        // title-only info at once.
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            this.pendingTrackInfoItem = audioItem;

                            ShoutcastMetadataTask.DownloadListener infoListener = new Audio525826StreamInfoListener(this, audioItem);
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(infoListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        this.pendingTrackInfoItem = audioItem;

                        MetadataListener infoListener = new Audio525826TagsListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = audioItem.uri;
                                // The asset path joins the playlist folder and file name: folder
                                // "music" with URI "a.mp3" opens "music/a.mp3"; a null or empty
                                // folder uses the file name alone.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                String path = audioFolder != null && !"".equals(audioFolder) ?
                                        audioFolder + "/" + filename : filename;

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later
                    // main-thread turn rather than during its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {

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

    private boolean isDifferentFromLastHtml(String badHtml) {
        // A null URI counts as not different, so no stream lookup starts for it.
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for an item: with real stream info the title gains the song title
     * after a blank line and the status block lists online state, listener counts and bitrate;
     * with null or the shared empty info only the title is set. Artist, album and year are blanked
     * either way, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String EOL = System.getProperty("line.separator");

            // Worked case: title "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    item.title + EOL + EOL + trackInfo.getSongTitle() : item.title;

            shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)) + EOL +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)) + EOL +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)) + EOL +
                    getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup listeners, possibly off the main thread; the task fields are cleared at
     * once and the dialog work is posted to the UI thread, where the progress dialog is removed
     * before the info dialog opens at scroll 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info callbacks: drops the finished lookup task.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
    }

    /**
     * The track info callbacks: drops the item whose info was being fetched.
     */
    void prepareTrackInfoDialog() {
        pendingTrackInfoItem = null;
    }

    /**
     * The track info callbacks: the info dialog opens scrolled to the top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Handles the options menu; the repeat entries act only when a playlist exists and otherwise
     * fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent sharingIntent = null;

        int id = item.getItemId();
        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.share:
                // Share text: with a prepared service, the listening_to text of the now-playing
                // title (unless it is no_track) plus the URI of a shareable current item;
                // otherwise the playlist's current item formatted by getNowPlayingText; when still
                // empty, the app name text.
                String itemName = "";
                if (audioService != null && audioService.isPrepared()) {
                    String playlistTrack = audioService.getNowPlayingText();
                    if (playlistTrack != null && playlistTrack.length() > 0
                            && !playlistTrack.equals(getString(R.string.no_track))) {
                        itemName = getString(R.string.listening_to, playlistTrack);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isShareable()) {
                        if (itemName.length() > 0) {
                            itemName += " ";
                        }
                        itemName += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    itemName = getNowPlayingText(playlist.getCurrentItem());
                }
                if (itemName.length() == 0) {
                    itemName = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, itemName);
                startActivity(sharingIntent);
                return true;

            case R.id.refresh:
                // Save the current list position before refreshing
                saveListPosition();

                loadExpandedPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleModeMenu = shuffleItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatModeMenu = repeatItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; on return,
        // the pending sound action moves on to the storage step if access was granted, otherwise
        // it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
                    requestStorageAndSet(pendingPermissionRequest, pendingPermissionCode);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Below Android 6.0 (API 23) system settings need no runtime grant, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the action and row, then asks for confirmation before opening the system
     * write-settings screen for this package; negative or cancel drops the pending action.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionCode = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A device with no telephony manager counts as having phone service; one whose phone type is
     * NONE does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the row as a sound once storage permission is held. The request type (1, 2 or 3)
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * to set. A rationale dialog comes first when the system says one should be shown.
     */
    private void requestStorageAndSet(int request, int position) {
        pendingPermissionRequest = request;
        pendingPermissionCode = position;

        String storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, storagePermission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, storagePermission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio525826.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (request) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Finishes a storage request using the row saved in pendingPermissionCode; the pending fields
     * are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Types other than alarm, ringtone and notification throw IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live-stream item,
     * and phone service for ringtones, showing a toast at the first failure; otherwise
     * SetRingtoneService receives the item, playlist folder and sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are not supported on devices without phone service
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Transport and indicator clicks: play, pause and stop are sent to the service as intents;
     * previous and next go to the service only when it plays this playlist, otherwise they move
     * the local current index and redraw the list.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this screen's playlist before the play intent, which starts
                    // at the current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator flips between the two modes and shows a toast naming the
                // new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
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

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Binds to the audio service, registers the three receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindingStarted) {
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 go with the bind intent.
            serviceBindingStarted = true;
            Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Update UI in case anything changed when stopped
        updateUi();
    }

    /**
     * Redraws the controls from the service. They are live only when the service is bound and on
     * this playlist: the bar gets the duration, position and a seek listener, and the
     * once-a-second updater runs while playing. In every other case the bar is disabled and the
     * title shows no_track.
     */
    private void updateUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's now-playing text only when no title
                    // view is cached, no status is known, or the status is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String currentTime;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call; only drags by the user seek, and only
                // while this playlist is still the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks the row current and, when the adapter has an item there and the service is bound,
     * plays it through a PLAY intent with the row index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateUi replace the title with the service's now-playing
            // text, since its first test is titleView == null.
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateUi();
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, restores
     * the list position, then handles auto-play once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525826));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist; paused on this playlist leaves it paused. The
                // auto-play request is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Needs the label to have been looked up; the label ends visible so a blink cannot leave it
     * hidden.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expanding the refresh item shows its progress view; without the item, startProgressWhenReady
     * defers this to onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start once the menu item is available
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters the receivers and drops cached views so onStart finds them
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio525826_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindingStarted = false;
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

        // Views need to get cached again
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any metadata lookup and stops the blink before teardown.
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
     * Stores the list position in preferences each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save position in the preferences
        saveListPosition();

        retainingInstance = false;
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
     * On return, an expandable playlist is reloaded: EXPANDED status reloads through an expand,
     * SAVED status loads the file with a 24 h maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525826_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Does nothing; the base class's version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Formats an item for sharing: the title, then artist, album and year in brackets separated by
     * commas when present, then the URI for shareable items, all inside the listening_to text.
     * Worked case: title "T", artist "A", album "B" gives "T (A, B)"; an empty title gives just
     * the URI; a null item gives an empty name.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String itemName = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;

                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artistText;
                        if (hasAlbum) {
                            titleText += ", " + albumText;
                        }
                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        titleText += albumText;
                        if (hasYear) {
                            titleText += ", " + yearText;
                        }
                    } else {
                        titleText += yearText;
                    }
                    titleText += ")";
                }

                if (audioItem.isShareable()) {
                    itemName = (titleText.length() > 0 ? titleText + " " : titleText) + audioItem.uri;
                } else {
                    itemName = titleText;
                }
            } else {
                String titleUrl = audioItem.uri;
                if (titleUrl != null && titleUrl.length() > 0) {
                    itemName = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * -1 derives the active colour from the toolbar theme's primary text colour, keeping the
     * previous active colour when no toolbar theme is set; any other value is used as is. Because
     * -1 is also opaque white (0xFFFFFFFF), that colour is derived rather than applied. The
     * inactive colour is the theme's secondary text colour, falling back to the active one.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageIndicator = (ImageView) findViewById(R.id.prev);
        if (imageIndicator != null) {
            imageIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageIndicator = (ImageView) findViewById(R.id.next);
        if (imageIndicator != null) {
            imageIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start in the inactive colour; their update methods
        // recolour them by mode.
        imageIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageIndicator != null) {
            imageIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageIndicator != null) {
            imageIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private int toolbarColor;

    /**
     * A theme colour of -1 leaves the controls background unchanged; the system colour always goes
     * to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int systemColor) {
        if (themeColor != -1) {
            toolbarColor = themeColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(systemColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    ///////////////
    /////////////// PLAYLIST FILE MANAGEMENT
    ///////////////

    private void loadExpandedPlaylist() {
        // Gives the manager an empty playlist carrying this screen's id, owner and current modes,
        // then asks it to expand the resource arrays into it and save the result to the JSON file;
        // the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh progress
        // shows until then.
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525826_PlaylistManager.class);

        // Create new playlist with the current settings
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525826/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio525826_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525826_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525826_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525826_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525826_track_types);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525826_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager reads the playlist from its static current slot, so it is set before the SAVE
     * intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.action.SAVE", null, this,
                Audio525826_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525826_playlist.json");

        Audio525826_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON playlist, passing the maximum file age; the receiver
     * handles PLAYLIST_LOADED by adopting the result and PLAYLIST_NOT_LOADED by expanding from
     * resources.
     */
    private void refreshPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525826.PlaylistManager.action.LOAD", null, this,
                Audio525826_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525826_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

}
