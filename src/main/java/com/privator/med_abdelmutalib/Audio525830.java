/*
 * Shows one audio playlist with player controls and hands playback to a bound AudioService, plus
 * download work to AudioCacheService once its connection has supplied one. onCreate either builds
 * the playlist from resource arrays or asks Audio525830_PlaylistManager to load or expand it.
 * Those results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * playlist and pushes it to the service. AudioServiceReceiver turns playback broadcasts into seek
 * bar, time and title updates, and only does so while the service holds this activity's playlist.
 * Receivers and the audio binding are set up in onStart and released in onStop, and repeat and
 * shuffle modes persist in shared preferences.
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

public class Audio525830
       extends AndromoActivity
       implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one helper; in this class it is used only
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns local broadcasts from the audio service into UI changes. onStart registers it for five
     * actions and onStop unregisters it, so broadcasts sent while the activity is stopped are
     * never seen here; refreshPlaybackState in onStart catches up instead.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service holds a playlist matching this one. A
            // service that is unbound or busy with another playlist therefore never moves this
            // screen's seek bar, buttons or title.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: the title comes from the service, the pause button
                    // is shown ahead of audio starting, and the position resets to 0:00 so the
                    // previous track's time does not linger.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused starts the blink timer, whose runnable from onCreate toggles the
                    // current-time view between visible and invisible on each tick until
                    // stopTitleBlink ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so a Stopped broadcast that arrives before
                        // refreshPlaybackState runs again looks the bar up here before resetting
                        // it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks a real track title, but leaves the "no track"
                        // text alone so that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state
                // of the current track. recyclerView is assumed to have been set by onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares units with getDuration, which refreshPlaybackState set
                    // as the bar's maximum, so setProgress lines up with the bar's range.
                    int position = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the "no track" string. A stopped service
                // that still reports text blanks a real title, matching what the Stopped case
                // does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)) {
                // not used
            }
            else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a broadcast without a message leaves the title
                // untouched.
                String text = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of LOAD and EXPAND requests sent to the playlist manager service. The
     * finished playlist is read from the manager's static current-playlist slot rather than from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Becomes true only inside the audioService check below, so whenever it is true
            // audioService is non-null.
            boolean service_going = false;
            final String action = intent.getAction();

            if ("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService != null) {
                    Playlist support = audioService.getPlaylist();
                    // Computed before playlist is replaced, because matches compares against the
                    // old playlist. It is true when the service has no playlist yet or holds one
                    // matching this screen's, so re-pointing the service cannot interrupt a
                    // different playlist.
                    service_going = support == null || support.matches(playlist);
                }
                // The modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist's fields when preferences are missing, so the old
                // values carry over to the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist listSupport = Audio525830_PlaylistManager.getCurrentPlaylist();
                if (listSupport != null) {
                    playlist = listSupport;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and playback state into the new playlist
                    // before the adapter is built, so the highlighted row stays on the track
                    // actually playing.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded playlist back through the manager's SAVE action, which
                    // reads it from the same static slot that savePlaylist fills.
                    savePlaylist();
                    if (service_going) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    // A paused player keeps its blinking time display after a reload, since the
                    // refresh above does not start the blink itself.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources by the
                // manager. A PLAYLIST_EXPANDED broadcast later completes the swap.
                expandPlaylist();
            }
            else if ("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    Playlist support = audioService.getPlaylist();
                    service_going = support == null || support.matches(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist listSupport = Audio525830_PlaylistManager.getCurrentPlaylist();
                if (listSupport != null) {
                    playlist = listSupport;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (service_going) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh spinner started by
                // expandPlaylist never stays expanded.
                hideRefreshItem();
            }
            else if ("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING changes the UI, by collapsing the spinner.
                    PlaylistStatus statusVal = PlaylistStatus.valueOf(status);
                    switch (statusVal) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache records for each playlist row with the files on disk
     * and with the player's state, returning a Boolean that says whether any record changed. owner
     * must be assigned before execute, because doInBackground dereferences it at once. Cancelling
     * through cancel(true), as onStop does, stops the loop at its next row.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio525830 owner;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean sync = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Cached copies count as valid only while the cache is readable, and queued
                // downloads start only while it is writable.
                final boolean allowCaching = NetworkState.isCacheReadable();
                final boolean allowDownloading = NetworkState.isCacheWritable();
                if (owner.audioService != null) {
                    // Here isPlaying means the service holds this playlist, whether or not audio
                    // is running. Otherwise an empty item stands in for the on-air track, so onAir
                    // is never null.
                    boolean isPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem onAir = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked once per row so a cancel from onStop ends the loop early instead
                        // of finishing the whole playlist.
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        boolean isOnAir = item.isSameAs(onAir);
                        if (owner.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                            // An offline record loses its flag when the cache is unreadable, its
                            // file name is null or empty, or the file is gone. Example: a record
                            // naming a file that was deleted gets setItemFlag(key, false) and sync
                            // becomes true.
                            if (cacheItem.offline) {
                                boolean invalid = !allowCaching;
                                if (!invalid) {
                                    if (owner.audioCacheService != null) {
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                            invalid = true;
                                        } else {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (!file.exists())
                                                invalid = true;
                                        }
                                    } else {
                                        invalid = true;
                                    }
                                }
                                if (invalid) {
                                    owner.audioCacheService.setItemFlag(key, false);
                                    sync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = allowCaching;
                                if (valid) {
                                    if (owner.audioCacheService != null) {
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                            valid = false;
                                        } else {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (!file.exists())
                                                valid = false;
                                        }
                                    } else {
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                sync = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows start downloading only when writing is allowed and the
                            // item is downloadable and not a live stream. Other queued rows stay
                            // queued.
                            if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaying || !isOnAir) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }
                        }
                        // The on-air row mirrors the service: STREAMING when playing from a
                        // stream, PLAYING when playing otherwise, PAUSED when paused. Any other
                        // service state skips the row through continue without setting sync.
                        if (isPlaying && isOnAir) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else if (owner.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.audioCacheService.setItemState(key, newState);
                            sync = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the offline and downloaded checks run; no
                    // play states are marked and no downloads start.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String key = item.uri;
                        if (owner.audioCacheService.hasItem(key)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(key);
                            if (cacheItem.offline) {
                                boolean valid = allowCaching;
                                if (valid) {
                                    if (owner.audioCacheService != null) {
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                            valid = false;
                                        } else {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (!file.exists())
                                                valid = false;
                                        }
                                    } else {
                                        valid = false;
                                    }
                                }
                                if (!valid) {
                                    owner.audioCacheService.setItemFlag(key, false);
                                    sync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean valid = allowCaching;
                                if (valid) {
                                    if (owner.audioCacheService != null) {
                                        if (cacheItem.fileName == null || cacheItem.fileName.length() == 0) {
                                            valid = false;
                                        } else {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (!file.exists())
                                                valid = false;
                                        }
                                    } else {
                                        valid = false;
                                    }
                                }
                                if (valid) {
                                    owner.audioCacheService.setItemFlag(key, true);
                                } else {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                }
                                sync = true;
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Returned as an autoboxed Boolean; onPostExecute unboxes it to decide whether to
            // redraw the list.
            return sync;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task skips the redraw. Otherwise the list refreshes only when at least
            // one cache record changed.
            if (!isCancelled()) {
                Boolean refresh = (Boolean) result;
                if (refresh && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Lower-cases the fixed type "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private int toolbarColor;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistReceiver;

    private CacheConnectionHolder cacheDownload;
    private CacheSyncTask cacheTask;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. Receivers
     * compare it with the "no track" string, and it is saved in and restored from instance state.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh spinner was asked for before the menu existed, so
     * onCreateOptionsMenu expands it as soon as the item is found.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes from the manager's load and expand flow instead of being built
     * in place; onStop and onRestart act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) is meant to be showing; its OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose metadata the progress dialog (id 3) is fetching. A non-null value means a
     * fetch is pending; it is parcelled in onSaveInstanceState and makes onCreate treat track info
     * as being restored.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    CancellableTask infoTask;
    /**
     * Stream URL whose status page failed to read or had no status; shouldFetchMetadata refuses to
     * fetch it again. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Resource id passed to AppInfo.getAppName when share text falls back to the app name; -1
     * until onCreate fills it from AppInfo.getAppNameId.
     */
    int fallbackIconRes = -1;
    /**
     * Sound type of a ringtone request waiting on a permission screen: 1 ringtone, 2 notification,
     * 3 alarm. -1 means nothing is pending; pendingTrackIndex follows the same rule.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Tint colours for controls; applyThemeColors replaces both from the toolbar theme or from the
     * swatch colour.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    private AudioService audioService;
    private Playlist playlist;
    /**
     * True from onServiceConnected until onStop unbinds or the connection drops. serviceBinding is
     * set when bindService is called so a second bind is not started while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and for the matching actions in onContextItemSelected;
     * all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private BlinkTimer blinkTimer;
    /**
     * Flips on every blink tick, so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    private Runnable seekUpdater;
    private final Handler handler = new Handler();
    /**
     * A request to start from track 0 once both playlist and service exist. onServiceConnected or
     * setupPlaylistAdapter, whichever runs with both ready, consumes and clears it.
     */
    private boolean playlistPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over playlistPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // audioService is read from the binder's reference and may still be null afterwards;
            // the checks below allow for that.
            ServiceBinder srv = (ServiceBinder) service;
            audioService = (AudioService) srv.serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            // When the service already holds a non-empty playlist matching this one, the service's
            // instance is adopted so its current index and state are kept. When the service has no
            // playlist or an empty one, this playlist is pushed to it. A service holding a
            // different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist svc = audioService.getPlaylist();
                if (svc != null && svc.size() != 0) {
                    if (playlist.matches(svc)) {
                        playlist = svc;
                        // Position 0 and auto-resume off stop the service from resuming at an
                        // older saved position the next time it plays.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        RecyclerView rv = recyclerView;
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) rv.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(svc);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A launch-time autoplay request runs now that the service exists; autoPlayTrack
                // wins over playlistPending, and both are cleared so neither fires twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder srv = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) srv.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file "audio_cache.dat", then passes this activity's own
            // cache file name to mergeAndDeleteCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525830_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            // Any held download connection is dropped together with the service.
            cacheDownload = null;
        }
    };

    // Fills the track info fields from the item and, when present, its Shoutcast metadata
    private void setTrackInfo(AudioItem item, TrackInfo2 metadata) {
        String shoutcast;
        // The reference comparison treats the shared empty TrackInfo2 as no metadata. Example:
        // item title "Radio" and song title "Tune" give trackTitle "Radio", two line breaks, then
        // "Tune". An empty song title keeps just "Radio".
        if (metadata != null && metadata != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are cleared because this path has only the item and stream status
        // to show.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Called from metadata callbacks. The work is posted to the handler, which belongs to the
     * thread that created the activity, so the dialog calls run there. It closes the progress
     * dialog, fills the fields and then shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
        // Clearing these first means a recreation before the posted runnable runs will not restart
        // the fetch, because onSaveInstanceState saves trackInfoItem only when it is non-null.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    // Members the track info callbacks call; each does one step of what showTrackInfo does inline

    void clearTrackInfo() {
        infoTask = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoItem = null;
    }

    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL or for the one recorded in lastBadHtml. Example: after an unreadable
     * status page for URL u, a second request for u shows the item's own info without fetching.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Keeps the service's playlist position and state in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When the service's playlist differs from this activity's current one, the new
                // list takes on the service's position only if it matches the service's list; a
                // non-matching list returns without touching the service.
                if (!current.equals((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when its item is what the
                    // service is actually playing. Otherwise the playing item is searched for in
                    // the new list, first as an object and then by URI. Example: the service
                    // reports index 2 but the playing item now sits at 5 in the new list, so index
                    // becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the adapter can mark the row with the service's
                // real state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * "Playing" here means the service holds a playlist matching this one, whether playing, paused
     * or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Re-finds the seek bar on every call because onStop nulls it. With the service on this
     * playlist, the bar is enabled and filled from the service once prepared. Otherwise everything
     * resets to the "no track" state.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when nothing meaningful is shown
                    // yet: no view, no text, or the "no track" string.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String sPos;
                    // A position of -1 means unknown and is shown as 0:00 with the bar at the
                    // start; a total of -1 is also shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        sPos = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        sPos = "0:00";
                    }
                    setCurrentTimeText(sPos);
                    int total = audioService.getDuration();
                    sPos = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(sPos);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second update chain; seekUpdater reposts itself only
                        // while the service keeps playing.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Programmatic setProgress calls from broadcasts also reach this listener;
                        // the fromUser check keeps them from seeking the player back to where it
                        // already is.
                        if (fromUser) {
                            if (audioService != null) {
                                // Seeking happens only when the service holds this playlist, but
                                // the time text follows the thumb either way.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                String sPos = TimeFormatter.format(progress);
                                setCurrentTimeText(sPos);
                            }
                        }
                    }
                });
                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The service is not on this playlist: the bar is disabled, the times zeroed, the
                // "no track" title shown and the blink stopped, and rows redrawn so no row keeps a
                // stale play state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller says playing and the service holds this
        // playlist; exactly one of the two buttons is visible whenever both views exist.
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Stops the blink only once the time view has been found, and leaves that view visible so it
     * is not stuck hidden mid-blink.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String text) {

        // Looked up lazily and cached; a null result leaves the text unset without failing.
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

    private void setTrackTitle(String title) {
        // statusText is recorded before the view lookup, so receivers can compare against it even
        // when the title view is missing.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private boolean isVoiceCapable() {
        // A device with no TelephonyManager counts as voice capable; only PHONE_TYPE_NONE counts
        // as not. The result hides the ringtone menu item and blocks the ringtone type in
        // setAsRingtone.
        TelephonyManager service = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then stores it under
     * "REPEAT_MODE" with a synchronous commit. The menu path passes null, so it shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null)
            playlist.repeatMode = repeat;
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }

        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shuffling reorders the playlist but choosing SEQUENTIAL does not restore the old order. The
     * service's playlist is shuffled only when its order differs from this one; when both are the
     * same object, the single shuffle above already covers it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svc = null;
        if (audioService != null) {
            svc = audioService.getPlaylist();
        }
        if (svc != null) {
            svc.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svc.hasSameOrder(playlist) : true)) {
                svc.shuffle();
            }
        }
        updateShuffleIcon(shuffle);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE"; getSavedShuffleMode reads the same key.
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);

    }

    private void showRefreshItem() {
        // With no menu item yet, the request is remembered so onCreateOptionsMenu can expand the
        // spinner later.
        progressWhenReady = refreshItem == null;
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Clearing the flag also cancels a request that was still waiting for the menu.
        progressWhenReady = false;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key yields OFF, so null comes back only when preferences cannot be opened.
            // A stored string that is no RepeatMode name makes valueOf throw.
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(value);
        }
        else
            return null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }
        else
            return null;
    }

    private SharedPreferences getAppPreferences() {
        // Repeat and shuffle use this fixed-name file, while the list position uses
        // getPreferences, which Android keys to this activity.
        return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or 0 when none is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * reaches only cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void savePlaylist() {
        // The playlist is placed in the manager's static slot before the service starts, because
        // the SAVE action reads it from there.
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.action.SAVE", null, this,
                Audio525830_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525830_playlist.json");
        Audio525830_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAgeMillis is passed on to the manager as the oldest saved playlist it should accept;
     * onCreate and onRestart use 86400000 ms, one day, and onCreate uses 0 while restoring track
     * info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.action.LOAD", null, this,
                Audio525830_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525830_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for the ringtone type a voice-capable device. The first failure shows a long toast and
     * stops. Notification and alarm sounds are allowed on devices without telephony.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isVoiceCapable()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onClick(View v) {

        // Cleared for prev and next when the service is not on this playlist, because they then
        // move only the local cursor.
        boolean startService;

        if (v == null)
            return;

        final int id = v.getId();
        startService = true;
        Intent aIntent = null;
        if (id == R.id.play) {
            if (audioService != null) {
                // Play pushes the current playlist to the service and sends the play action with
                // the current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                aIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                aIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                aIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                aIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                aIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist, previous goes to the service. Otherwise only the
            // playlist's current index moves and the list is redrawn, so the next play starts
            // there.
            boolean isPlaying = isPlayingThisPlaylist();
            if (isPlaying) {
                aIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                startService = false;
            }
        } else if (id == R.id.next) {
            boolean isPlaying = isPlayingThisPlaylist();
            if (isPlaying) {
                aIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                startService = false;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
            // mode.
            switch (repeat) {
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

        // An unbound service leaves aIntent null, so the tap sends nothing.
        if (startService && aIntent != null) {
            startService(aIntent);
            if (id == R.id.play) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525830_activity_title);

        // Each tick flips the time view's visibility; blinkVisible tracks which way the next tick
        // goes.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    int visibility;
                    if (blinkVisible)
                        visibility = View.VISIBLE;
                    else
                        visibility = View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Reads the position once a second and reposts itself only while the service is playing,
        // so the chain ends by itself on pause or stop.
        seekUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        final int position = audioService.getPosition();
                        String sPos;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            sPos = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(position);
                            sPos = "0:00";
                        }
                        setCurrentTimeText(sPos);
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };

        ViewStub music_controls = (ViewStub) findViewById(R.id.music_controls);
        if (music_controls != null) {
            // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout; a
            // null result hides the stub.
            music_controls.setLayoutResource(R.layout.music_controls);
            music_controls.setInflatedId(View.NO_ID);
            View view = music_controls.inflate();
            if (view == null) {
                music_controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // The layout must contain the recycler; the adapter is attached later by
        // setupPlaylistAdapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackIconRes == -1)
            fallbackIconRes = AppInfo.getAppNameId(this);

        boolean restoringTrackInfo;
        // The keys match those written in onSaveInstanceState. restoringTrackInfo becomes true
        // when the info dialog was showing or a fetch was pending.
        if (icicle != null) {
            restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
            trackInfoItem = icicle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackTitle = icicle.getString("TrackInfoTitle");
            trackAlbum = icicle.getString("TrackInfoAlbum");
            trackArtist = icicle.getString("TrackInfoArtist");
            trackYear = icicle.getString("TrackInfoYear");
            trackShoutcast = icicle.getString("TrackInfoShoutcast");
            trackDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // The saved title is shown at once so the screen does not flash the "no track" text
            // before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh launch, so a recreated activity does not replay the
        // autoplay request.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistPending = false;
        // When the manager is idle, an expandable playlist is requested from it. A plain start
        // accepts a saved copy up to 86400000 ms (one day) old, and 0 is passed while track info
        // is being restored.
        if (!Audio525830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525830_track_types, R.array.Audio525830_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built here from the resource arrays and shown at
                // once. The service binds later in onStart, so any autoplay waits for
                // onServiceConnected.
                Playlist.PlaylistBuilder pl_builder = new Playlist.PlaylistBuilder(this);
                pl_builder.id = "Audio525830/playlist_4";

                pl_builder = pl_builder.addTracks(this, R.array.Audio525830_track_files, R.array.Audio525830_track_titles,
                        R.array.Audio525830_track_descriptions, R.array.Audio525830_track_types);

                pl_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                pl_builder.shuffleMode = getShuffleMode();
                pl_builder.repeatMode = getRepeatMode();
                pl_builder.ownerClassName = getClass().getName();

                playlist = pl_builder.build();
                setupPlaylistAdapter();
            }
        }
        else {
            // The manager is already busy, so no new request is sent and the pending result will
            // reach PlaylistManagerReceiver. On a fresh launch the flags are recomputed; on
            // recreation they came from saved state.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio525830_track_types, R.array.Audio525830_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio525830_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set volume control to adjust the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad loading support
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    private void applyThemeColors(int textColor) {
        // -1 means no colour was supplied, so the toolbar theme's primary text colour is used when
        // the theme attribute resolves; otherwise normalColor keeps its current value.
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                normalColor = textColor;
            }
        }
        else {
            normalColor = textColor;
        }
        // The accent starts equal to the normal colour and becomes the theme's secondary text
        // colour when available. Transport controls and times use normalColor; shuffle and repeat
        // use accentColor until their update methods re-tint them.
        accentColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), normalColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * A fresh playlist carrying only id, source, modes and owner is placed in the manager's slot,
     * and the manager fills it from the resource arrays. SAVE_AFTER_EXPANDING makes the manager
     * save the result, and the spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525830_PlaylistManager.class);
        Playlist.PlaylistBuilder pl = new Playlist.PlaylistBuilder(this);
        pl.id = "Audio525830/playlist_4";
        pl.source = Playlist.PlaylistSource.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.ownerClassName = getClass().getName();
        Audio525830_PlaylistManager.setCurrentPlaylist(pl.build());
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525830_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525830_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525830_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525830_track_types);

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525830_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created once, and later calls only hand it the new playlist, so the list
        // keeps its layout manager and scroll state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio525830));
        } else {
            RecyclerView recyclerView = this.recyclerView;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // A pending autoplay starts only when the service is stopped, or paused on a different
        // playlist. Example: the service is paused on this same playlist and autoPlayTrack is 3,
        // so nothing plays. The request is cleared either way so it cannot fire later.
        if (playlist != null && audioService != null) {
            boolean play = false;
            if (autoPlayTrack >= 0) {
                final boolean isSamePl = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePl)) {
                    play = true;
                }
                if (play)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playlistPending = false;
            } else if (playlistPending) {
                final boolean isSamePl = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePl)) {
                    play = true;
                }
                if (play)
                    playTrack(0);
                playlistPending = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preferences win. Because the saved value defaults to OFF, the playlist, service
        // and OFF fallbacks apply only when preferences cannot be opened.
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: preferences first, then playlist, service, and finally
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            // SEQUENTIAL resets the drawable and uses the accent tint. SHUFFLE keeps the current
            // drawable with the normal tint, so the two states differ by colour.
            switch (shuffle) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one drawable. OFF takes the accent tint and ONE_TRACK
            // and ALL_TRACKS take the normal tint, which the final setColorFilter applies.
            switch (repeat) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set even when playback cannot start, so the list highlights the chosen
            // row.
            playlist.setCurrentIndex(position);
        }
        RecyclerView rv = recyclerView;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) rv.getAdapter();
        // The item comes from the adapter, which was handed this playlist in setupPlaylistAdapter;
        // without an adapter or a service nothing is sent.
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
        if (item != null && audioService != null) {
            AudioService svc = audioService;
            svc.setPlaylist(playlist);
            svc.startPosition = 0;
            svc.setAutoResume(false);

            Intent startIntent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
            startIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // The play intent doubles as the bind intent when not yet bound; when already bound,
            // the UI refreshes at once.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackState();
            }
        }
    }

    @Override
    public void onStart() {

        super.onStart();

        // Refreshed on every start so a changed preference applies the next time the screen is
        // shown.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a bind already in flight is not repeated; onStop clears them
        // after unbinding.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if null, and onStop nulls it after unregistering, so
        // each stays registered at most once. LocalBroadcastManager delivers only broadcasts sent
        // inside this process.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525830.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }


        // Before the service connects this shows the "no track" state; onServiceConnected calls it
        // again once the service is known.
        refreshPlaybackState();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition can return to it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onStop() {

        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio525830_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // Cancelling the sync task stops its loop at the next row, and onPostExecute skips the
        // redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {

        // A running metadata fetch is cancelled so its callback cannot open a dialog on a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // blinkTimer always exists here because onCreate creates it.
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so onCreate treats track info as being restored.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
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
    protected void onRestart() {

        super.onRestart();

        // When the playlist is expandable, returning to the screen refreshes the ad and reloads
        // according to the manager's saved status: EXPANDED expands again, SAVED loads a copy up
        // to one day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio525830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String retval = getString(R.string.Audio525830_activity_title);
        return retval;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String retval = "Audio";
        return retval;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Id 2 is the track info dialog and id 3 the indeterminate "getting track info" progress
        // dialog. A managed dialog is built once per id and reused until removeDialog, so
        // onPrepareDialog fills in its contents each time.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both closing paths clear the flag, so a recreation does not
                                // reopen the dialog.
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Shows or hides one heading/line/text row of the track info dialog; returns true if the text is shown
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // A null or empty value hides heading, divider and text together. The text is set only
        // when shown, and the result is false when the text view is missing, even for a non-empty
        // value.
        boolean visible = value != null && value.length() > 0;
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (text != null) {
            if (visible)
                text.setText(value);
            text.setVisibility(visibility);
            return visible;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track fields every time it opens. The description is the
        // only row after which the scroll offset is restored.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the "track has no title" string.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackShoutcast);
                if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after layout, when the content height is
                        // known; it restores trackInfoScrollY from saved state or 0.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Opening dialog 3 starts the fetch for trackInfoItem. Live streams read stream
            // status; other items read file tags. With no item, the dialog simply closes.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URL recorded as bad skips the network and shows the item's own info with
                    // empty metadata.
                    if (shouldFetchMetadata(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // Error codes -3 and -1 keep the url, so it is not fetched again.
                                if (errorCode == ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE
                                        || errorCode == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE)
                                    lastBadHtml = url;
                            }
                        });
                        // Held in infoTask so the progress dialog's cancel and onDestroy can stop
                        // it.
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                // The asset and remote tag readers share this callback. It clears the pending
                // fetch, closes the progress dialog and opens the info dialog.
                MetadataListener tagListener = new MetadataListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // Null info means no tags could be read; the item's own title is used.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null;
                        String year = info != null ? info.year : null;
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        // An empty or missing tag title falls back to the item's title; album,
                        // artist and year are stored as read, and null rows are then hidden.
                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset paths join the playlist folder and the item URI. Example: folder "tracks"
                // and URI "a.mp3" give "tracks/a.mp3", while a null or empty folder uses "a.mp3"
                // alone.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    infoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask urlTask = new RemoteMetadataTask(tagListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, so the progress dialog is removed in a posted runnable, after this
            // prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio item matching the current shuffle mode; any mode other than SEQUENTIAL
        // checks "on".
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // ALL_TRACKS and ONE_TRACK check their own items; every other mode checks "off".
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing in the menu, the share item is always shown in the action bar with the
        // share icon; otherwise it is removed.
        if (shareInMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists and is kept in refreshItem for the
        // spinner; a spinner requested before the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            // Shuffle items leave handled false so the base class also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, getString(R.string.no_current_track), Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the selection goes to the base
                // class.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.share: {
                String text;
                text = "";
                // With a prepared service, the text is "listening to" plus the title unless the
                // title is the "no track" string, followed by the item's URI when the item is
                // shareable. Otherwise the playlist's current item is described, and an empty
                // result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + item2.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem item2 = playlist.getCurrentItem();
                            text = describeTrack(item2);
                        }
                    }
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));
                Intent aIntent = new Intent(Intent.ACTION_SEND);
                aIntent.setType("text/plain");
                aIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(aIntent);
            }
                    break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
                    break;
            // Refresh saves the scroll position first so it is restored when the expanded playlist
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            // Anything not handled above, including shuffle items, goes to the base class.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu items carry the track position as their item id and the action as their
        // group id; -1 means no track is attached.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 asks for track info: the item is stored for the fetch and the progress dialog
        // opens, and onPrepareDialog starts the work.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 set the ringtone, notification or alarm sound. The write-settings
                // grant is checked first, then storage permission inside setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                break;
            case 4:
                // Shares the describeTrack text for the row, or the app name when it is empty; a
                // missing playlist or item shows a toast instead.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 11: {
                // Group 11 downloads the track and plays it afterwards. A play intent carrying
                // index, playlist id, manager prefix, optional title and a pending reload of the
                // saved playlist is wrapped in a PendingIntent and handed to the cache service as
                // its autoplay intent. Each PendingIntent takes its own code from
                // RequestCodes.next().
                boolean started = false;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio525830_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
                        Intent loadIntent = Audio525830_PlaylistManager.createLoadIntent(this, "Audio525830_playlist.json");
                        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // download request goes to AudioCacheService as a start intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            started = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                if (started) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 12 downloads without autoplay, skipping non-downloadable items and
                    // live streams.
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
                // Group 13 cancels a download, and only through a connected cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is current in the service's playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current row, playback seeks to 0 and the cached size resets. On
                    // another row, only the cached size resets, and only with a cache service.
                    // Either change redraws the list.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, directly when the cache service is connected
                // and by start intent otherwise.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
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
     * Builds "Title (parts)" from album, artist and year in that order, using only the non-empty
     * ones, then adds the URI when the item is shareable. Example: title "Song", album "Live",
     * artist "Band" gives "Song (Live, Band)". Without a title, the URI alone is used, and a null
     * item gives an empty result. The result is always wrapped in the "listening to" string.
     */
    private String describeTrack(AudioItem item) {

        String result = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String translated = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    translated = translated + " (";
                    if (hasAlbum) {
                        translated = translated + album;
                        if (hasArtist)
                            translated = translated + ", " + artist;
                        if (hasYear)
                            translated = translated + ", " + year;
                    } else if (hasArtist) {
                        translated = translated + artist;
                        if (hasYear)
                            translated = translated + ", " + year;
                    } else if (hasYear) {
                        translated = translated + year;
                    }
                    translated = translated + ")";
                }
                String text = translated;
                if (item.isShareable()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
                result = text;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    private boolean canWriteSettings() {
        // Android 6.0 (API 23) and later need the write-settings grant from
        // Settings.System.canWrite; earlier versions need none.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void requestWriteSettings(final int type, final int position) {
        // The request is remembered before asking so onActivityResult can resume it. Declining or
        // cancelling clears it, and the positive button opens the system write-settings screen
        // with request code 50.
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On return from the settings screen, a granted request goes on to setSoundWithPermission;
        // a refused one is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, pendingTrackIndex);
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Request codes 1 to 3 are the sound types that setSoundWithPermission passed; the stored
        // track index is reused. The pending request is cleared whatever the result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The request is recorded first because the rationale dialog and the permission callback read
     * it later. With storage permission granted, the sound is set at once and the request cleared.
     * Otherwise a rationale dialog or a direct request follows, using the sound type as the
     * request code.
     */
    private void setSoundWithPermission(int rcRequest, int position) {
        permissionRequestCode = rcRequest;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (rcRequest) {
                case 1: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio525830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rcRequest);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no position, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // No menu appears for an invalid position. Each added item carries the position as its id
        // and the action as its group, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Track info is offered only when the item exists; otherwise a generic header is used.
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry appears only on voice-capable devices, matching the check in
            // setAsRingtone.
            if (isVoiceCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 means no swatch colour, so only the text colours are reapplied;
        // otherwise the controls bar is tinted with it first.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }
}
