/*
 * Shows one playlist of audio tracks in a RecyclerView, with media controls below it: play, pause,
 * previous, next, a seek bar, time texts, and shuffle and repeat indicators. It drives a bound
 * AudioService by sending it action intents through startService. The playlist comes from one of
 * two places. Either it is built directly from resource arrays, or, when it is expandable,
 * Audio525825_PlaylistManager loads, expands and saves it and reports back through local
 * broadcasts. Player state reaches the screen through AudioServiceReceiver broadcasts and the
 * playerConnection binding, and isPlaylistActive keeps playback of another playlist from changing
 * these controls. Receivers and the binding are set up in onStart and released in onStop. Shuffle
 * and repeat modes persist in shared preferences, and a per-item context menu offers sound
 * settings behind permission checks, sharing, downloads and a track-info dialog filled by
 * background metadata tasks.
 */
package com.privator.med_abdelmutalib;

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
import android.support.v4.view.MenuItemCompat;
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

import com.privator.med_abdelmutalib.CacheItem.CacheState;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list; refreshPlaylistAdapter passes this instance to
 * PlaylistAdapter in both listener roles.
 */
public class Audio525825 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    // ID for showing track info dialog.
    private static final int DIALOG_TRACK_INFO = 2;

    // ID for "Getting track info" progress dialog.
    private static final int DIALOG_PROGRESS = 3;

    // Request codes for onActivityResult().
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Request codes for onRequestPermissionsResult().
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These request codes share numbers with the dialog IDs above, which causes no clash because
     * dialogs and permission requests use separate ID spaces. The same values also serve as the
     * soundType argument of applyRingtoneWithPermission, which maps them to RingtoneManager types.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Static helper shared by every instance of this activity; in the code shown it is used only
     * by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the audio service's local broadcasts. onStart registers it for five actions and
     * onStop unregisters it, so it only acts while the activity is visible. Every branch is
     * skipped while this activity's playlist is not the one loaded in the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Constructor.
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast if the audio is not for this activity.
            if (!isPlaylistActive())
                return;

            // The STATE extra must hold the exact name of an AudioService.PlaybackState constant,
            // because Enum.valueOf throws on a null or unknown name.
            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed.
                String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is loading, so the seek bar and current time go back to zero
                    // before any position broadcast arrives. The pause button is shown so the user
                    // can interrupt the load.
                    case Preparing:
                        // While preparing, show the pause button.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTextBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi re-reads duration and position from the service and
                    // restarts the once-per-second progress poll; the buttons are then forced to
                    // show pause.
                    case Playing:
                        // If playing, show the pause button.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlink();
                        break;

                    // Paused playback blinks the current time until Playing, Preparing or Stopped
                    // arrives and calls stopTextBlink.
                    case Paused:
                        // If paused, show play button.
                        updatePlayPauseButtons(false);
                        startTextBlink();
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast can arrive with no
                    // cached view; the bar is looked up again before it is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTextBlink();
                        // A real track title is blanked when playback stops, but the "no track"
                        // placeholder is left in place, so the placeholder is not replaced by an
                        // empty string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Update the list - the icon can change from loading track to playing icon.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // Every state change refreshes the whole list, because each row's icon depends on
                // the playback state. trackList is assumed non-null here since onCreate always
                // assigns it.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // refreshPlaybackUi sets from getDuration. Without a cached seek bar the broadcast
                // is dropped and the time text is not updated either.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed.
                String nowPlayingText = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                // A null or empty now-playing text falls back to the "no track" placeholder, so
                // the title line is never left blank by this broadcast alone.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // No title, show the "no track" text instead.
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        // The same rule as the Stopped case: while the service is stopped and a
                        // real title is shown, a new non-empty text blanks the title rather than
                        // showing a track that is not playing.
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // Clear the text, the track title should be empty.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed.
            } else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the result of SetRingtoneService; neither the success action nor the error action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone is successfully set.
            } else if ("com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone failed to be set.
            }
        }
    }

    /**
     * Receives results from the playlist manager service. A LOAD request answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. NOT_LOADED starts expandPlaylist, which answers with
     * PLAYLIST_EXPANDED or an ERROR broadcast carrying a status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Constructor.
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service's list
                // with the old one. It is false when there is no service, or when the service
                // holds a list that does not match; it is true when the service has no list. A
                // true value therefore always implies audioService is non-null, which the
                // setPlaylist call below relies on.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                    samePlaylist = false;

                // The modes are read before playlist changes. getRepeatMode and getShuffleMode
                // prefer the saved preferences, so the user's choices overwrite whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is passed through the manager's static current playlist, not
                // through the intent. If it is null, the broadcast changes nothing.
                Playlist loadedPlaylist = Audio525825_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Must run after playlist is assigned: syncServicePlaylist compares the
                    // service list against this field when it decides whether to carry the current
                    // track over.
                    syncServicePlaylist(playlist);

                    // Put the playlist in the list.
                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicators.
                    updateModeIcons();

                    // Save the modified playlist in the file.
                    savePlaylist();

                    // When the service held this playlist or none, it is pointed at the new
                    // instance with a fresh start position, so playback commands act on the
                    // reloaded tracks.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinker, so a paused session has to
                    // restart it here.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // Restart the caret blinker.
                            startTextBlink();
                        }
                    }
                }
            }
            else if ("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but the list is not saved here, because
                // expandPlaylist asks the manager to save after expanding. The refresh progress is
                // hidden even when no expanded list was delivered.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist))
                    samePlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio525825_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Put the playlist in the list.
                    refreshPlaylistAdapter();

                    // Update the shuffle and repeat mode indicators.
                    updateModeIcons();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hide activity loading indicator.
                hideRefreshAction();
            }
            else if ("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status extra for failed actions.
                String statusString = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                // A missing status is ignored, and an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING hides the refresh progress; other failures leave the menu item
                // as it is.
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

    // ServiceConnection for AudioService.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service hands out a ServiceBinder whose serviceRef yields the service instance.
            // Later steps still test audioService for null before use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are exchanged. isPlaylistActive therefore
            // sees whatever list the service already had.
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // Restart the caret blinker.
                        startTextBlink();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes our list and does not auto-resume, so playback
                // only starts from a user action or from the auto-play below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Pass the currently loaded playlist to the service so playing can start.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // Use the service playlist if it is the same playlist as ours.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Notify the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra. It
                // is played once the service exists, and then reset to -1 so a later reconnect
                // does not play it again. pendingAutoPlay instead starts the first track.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // The mode icons depend on the service's modes when no preference or playlist exists,
            // so they are redrawn after connecting.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    // ServiceConnection for AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection. The cache service is first pointed at
            // the shared "audio_cache.dat" file and then told to merge and delete this activity's
            // own cache file, in that order.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio525825_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the flag and playlistLoadTask on disconnect drops this activity's hold on
            // the cache connection.
            cacheBound = false;
            playlistLoadTask = null;
        }

    };

    /**
     * Polls the service position once a second while playing by reposting itself on the seek bar.
     * The loop ends on its own once the service stops playing, the service is gone, or the seek
     * bar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means no position is known. The time text then shows "0:00"
                // instead of a formatted negative value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Background color of the media controls.
    int toolbarColor;

    // App color, loaded once in onCreate().
    int themeColor = -1;

    /**
     * Set by onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost every
     * use checks it for null first.
     */
    private AudioService audioService;
    /**
     * True only between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects. The download and delete context actions fall back to
     * explicit intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receiver fields are non-null exactly while registered. onStart checks them so that
     * a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    // Track info data to be saved in a bundle.
    int trackInfoScrollY;
    /**
     * The track-info fields are filled by showTrackInfo or by the file-metadata listener and
     * displayed by onPrepareDialog. A null or empty field hides its section. All of them survive
     * restarts through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirrors the last text given to setTrackTitle. It is compared against the "no track" string
     * to decide whether to blank the title, and it is restored into the title in onCreate.
     */
    String statusText;

    // Used to remember which track is waiting for "getting track info" to complete, data to be saved in a bundle.
    AudioItem pendingTrackItem;

    // Task for "Getting track info".
    CancellableTask pendingInfoTask;

    // Task that syncs the cache states of the list items.
    private CacheSyncTask cacheTask;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. showRefreshAction defers
     * its work while this is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources need expanding through the playlist manager. It decides
     * whether onRestart reloads and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;

    // Set while the activity is retained across a configuration change.
    private boolean configChanging;

    /**
     * Holds the URL of the last stream whose status fetch failed in a remembered way.
     * isDifferentHtml skips fetching it again. It is volatile so a value written from a task
     * callback is visible to the UI thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Playlist for this activity.
    private Playlist playlist;

    private CacheConnectionHolder playlistLoadTask;

    // Start the refresh progress once the refresh menu item is available.
    private boolean refreshProgressActive;
    /**
     * Whether the refresh menu item stays in the options menu. It is set when the playlist is
     * expandable and kept across restarts.
     */
    private boolean refreshActionNeeded;

    /**
     * Permission flow state: the request code of the pending sound type and the list index of the
     * item, as stored by requestWriteSettingsPermission and applyRingtoneWithPermission. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Used by media controls.
    private Toast toast = null;
    /**
     * The control views are looked up lazily on first use. onStop sets titleView and seekBar back
     * to null, and playTrackAt also drops titleView, so the next use finds the current view again.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Color used by ImageViews 'play' and 'pause'.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Starts equal to activeColor; applyToolbarTheme recomputes both from the toolbar theme once
     * onCreate runs.
     */
    private int inactiveColor = activeColor;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindPending covers
     * the gap between bindService and the connection callback, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    // Options.
    private boolean showRingtoneOption = true;
    /**
     * Feature switches for the context menu and the share action. All start true and are only read
     * in the code shown.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * True while the track-info dialog is open. OK or cancel clears it. It is saved in the bundle
     * so the dialog comes back after a restart, and onCreate then loads the playlist with a zero
     * age limit.
     */
    boolean showingTrackInfo;

    // Caret blinker data.
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument on the thread that constructs the activity, the main thread.
     * Runnables posted from task callbacks therefore run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Holds the display rotation read at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no auto-play is pending. Any value of 0 or more is a track index still to be
     * started.
     */
    private int autoPlayTrackIndex = -1;

    // Blinks the current time text while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the text.
            if (currentTimeView != null) {
                // Each tick applies the current flag and then flips it. The flag starts false, so
                // the first tick hides the time and the next one shows it again; stopTextBlink
                // forces it visible when blinking ends.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Copies the loaded playlist to the audio service, keeping the current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Without both a service and a loaded list nothing is synced. A service without a playlist
        // skips the matching and simply receives the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers have already stored the loaded list in playlist, so this asks whether
                // the service still holds some other instance. An instance that does not match is
                // left alone and the method returns without touching the service.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // Try to find the currently played item in the loaded list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loadedPlaylist.indexOf(item);
                            if (index == -1) {
                                // Try matching by the uri.
                                index = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 (no current item, or not found) leaves the loaded list's own
                    // current index in place.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so that the list rows of the new instance show the
                // same playing or paused icon.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, held this same instance, or held a matching
            // one. The service then plays from the loaded instance and restarts at position zero.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIcons() {
        // Both modes come from getShuffleMode and getRepeatMode, so saved preferences win over the
        // playlist or service values.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached field. Without
        // the view, nothing on the controls is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The controls are enabled only when this activity's playlist is the one in the
            // service. Otherwise the else branch shows an idle player.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // Use the track duration as the seek bar range.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is written only when no title is known yet,
                    // when the title view has not been found, or when the placeholder is showing.
                    // A message set by a broadcast, such as an error, is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTimeString;
                    int position = audioService.getPosition();
                    // A position of -1 maps to progress 0 and "0:00" rather than being formatted.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }
                    setCurrentTimeText(currentTimeString);

                    String totalTimeString;
                    int duration = audioService.getDuration();
                    // Likewise, an unknown duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    // Each call while playing posts another progress update, and the poll then
                    // keeps itself going once a second.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // While the service is still preparing, only the progress is zeroed; the time
                    // texts keep their last values.
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh, so only one seek
                // handler is active at a time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Programmatic progress changes from broadcasts and from the poll are
                        // ignored here, so only the user's dragging leads to seekTo.
                        if (fromTouch == false) {
                            return;
                        }

                        // Seeking is passed to the service only for this activity's playlist, but
                        // the time text follows the thumb whenever a service is bound.
                        if (audioService != null) {
                            // Only if this is the active track of this activity.
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Chooses the play or pause button from the live isPlaying value rather than from
                // a broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle appearance: the bar is disabled and zeroed, both times show "0:00", the
                // placeholder title is set and blinking stops. The list is also refreshed so no
                // row keeps a playing icon.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTextBlink();

                // Update the list - the icon can change from loading track to playing icon.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Start the caret blinker.
    private void startTextBlink() {
        // The blinker is created with the activity, so this null check never fails in practice.
        if (blinker != null)
            blinker.start();
    }

    // Stop the caret blinker and leave the time visible.
    private void stopTextBlink() {
        // Stopping also forces the time text visible, because the blinker may have left it hidden
        // mid-cycle.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            // Make the text visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single Toast instance is reused, so quick repeated mode changes replace the text on screen
     * instead of queueing several toasts. A null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the icon with the active color. Every other mode resets the shuffle drawable
     * and uses the inactive color. The SHUFFLE case keeps whatever drawable the view already
     * shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        int color;

        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both our playlist and the service's playlist, updates the icon,
     * saves the mode under "PLAYLIST_MODE" and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastString) {
        Playlist serviceList = null;

        // Set the new playlist mode on our playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders our list right away; switching back to SEQUENTIAL does
            // not undo an earlier shuffle here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // If audio service is running, set the mode of the service playlist, too.
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // Reshuffle the service list only if it does not have the same tracks as ours.
            boolean reshuffle = true;
            if (playlist != null) {
                // When hasSameOrder reports that the service list already has our freshly shuffled
                // order, it is not shuffled a second time. With no local playlist, turning shuffle
                // on always reshuffles the service list.
                reshuffle = !serviceList.hasSameOrder(playlist);
            }

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && reshuffle)
                serviceList.shuffle();
        }

        // Update the shuffle mode indicator.
        updateShuffleIcon(shuffleMode);

        // Save the new shuffle mode in the preferences.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is readable by getShuffleMode as
                // soon as this returns.
                editor.commit();
            }
        }

        // Display the new shuffle mode in a toast if it is set.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK
            // swaps in the repeat-one drawable and ALL_TRACKS keeps the plain drawable, and both
            // end with the active color.
            switch (repeatMode) {
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, the service is updated through its own setRepeatMode rather than by
     * editing its playlist. The mode is saved under "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat mode indicator.
        updateRepeatIcon(repeatMode);

        // Save the new repeat mode in the preferences.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the new repeat mode in a toast if it is set.
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Exactly one of the two buttons is visible after this call. The pause button shows only when
     * display is true and this playlist is the service's, so a broadcast from another playlist's
     * playback always leaves play showing.
     */
    private void updatePlayPauseButtons(boolean display) {
        // Only if the service is playing this playlist, show the pause button.
        // Otherwise show the play button.
        boolean isPlaying = display && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Modes are kept in this named preferences file, separate from the per-activity file that
        // getPreferences returns and saveListState uses.
        return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", MODE_PRIVATE);
    }

    private void setTotalTimeText(String timeString) {
        // The views are found lazily, so these setters work whether or not the controls have been
        // looked up before.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The save intent carries only the file name. The list itself goes through the manager's
     * static setCurrentPlaylist, which is set before the service is started.
     */
    private void savePlaylist() {
        // Save the modified playlist in the file.
        Intent saveIntent = new Intent("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.action.SAVE", null, this,
                Audio525825_PlaylistManager.class);
        saveIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525825_playlist.json");
        Audio525825_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Makes the tapped track current, hands the list to the service and asks it to play that
     * index. The adapter is used to fetch the item, so adapter positions must equal playlist
     * positions.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        // Find and start the play intent for this track.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(position);

        // Without an item or a bound service, only the playlist's current index changes and
        // nothing plays.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clear the title so it is set correctly when the media service starts loading the track.
            titleView = null;

            // If the service is not bound yet, it is bound with the same play intent.
            // onServiceConnected then performs the UI refresh, so the method returns here.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the text can still be saved
        // in the bundle and restored later.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS became a special permission in API 23 (M); earlier versions grant it at
        // install, so they always report true.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as a device with telephony. Only PHONE_TYPE_NONE,
        // meaning no phone radio, counts as none.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Stores the pending request, asks for confirmation, and on OK opens the system screen where
     * the user grants write-settings access for this package. onActivityResult continues when the
     * user returns. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, final int audioItemIndex) {
        // Keep the item and the type, continue when the permission is granted.
        pendingRequestCode = soundType;
        pendingRingtoneType = audioItemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Start the system settings app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the item and the type.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Clear the item and the type.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by which; tapping outside the
     * dialog triggers cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Show "Permission required" dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Set selected item as ringtone.
    private void setAsRingtone(int index, int soundType) {
        // Checks run in order: external storage, playlist, a valid index with an item, not a live
        // stream, and telephony when a ringtone is requested. Each failure shows its own long
        // toast. Only when all pass is SetRingtoneService started with the item, the playlist
        // folder and the RingtoneManager type.
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Cannot set a live stream as a ringtone.
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Device can not receive telephone calls and can not set a ringtone.
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the selected item as a ringtone/notification/alarm.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // External storage not available.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private boolean isDifferentHtml(String html) {
        // True when the URL is non-null and differs from the last remembered failing one. With
        // lastBadHtml null, any non-null URL fetches; a null URL never does and shows empty info
        // instead.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields from a stream status result and shows the track-info dialog. It is
     * called from the metadata task's callback, so the pending task is cleared at once and the
     * dialog work is posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        // If the handler is null, do nothing.
        if (uiHandler == null)
            return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Remove the progress dialog so we do not get an exception when Dialog calls onPrepareDialog();
                removeDialog(DIALOG_PROGRESS);

                String description = "";

                // Both null and the very object returned by TrackInfo2.empty() count as no status,
                // which leaves the description empty.
                if (info != null && info != TrackInfo2.empty()) {
                    String newLine = System.getProperty("line.separator");

                    // With a current song title, the title becomes the item title, a blank line,
                    // then the song title. Without one, only the item title is used.
                    trackInfoTitle = info.getSongTitle().length() > 0
                            // Title.
                            ? item.title + newLine + newLine +
                            // Description.
                            info.getSongTitle()
                            // Only the title.
                            : item.title;
                    // A non-zero status selects the online text and zero selects the offline text.
                    int stringResource = info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                    // The status section stacks lines separated by the platform line separator:
                    // online state, current and unique listeners, peak listeners, maximum
                    // listeners and bitrate.
                    description = getString(stringResource) + newLine +
                            // Current listeners.
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + newLine +
                            // Peak listeners.
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + newLine +
                            // Max listeners.
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + newLine +
                            // Bitrate.
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
                }
                else {
                    // No description.
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = description;

                // Not applicable.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // Show the track info.
                showingTrackInfo = true;
                // showDialog uses managed dialogs: onCreateDialog builds the dialog the first time
                // and onPrepareDialog refills it on every show.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this app process; the same manager instance registers and
        // unregisters all three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525825_activity_title);

        // Inflate the media_controls ViewStub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the music_controls layout. -1 tells ViewStub not to override
            // the inflated root's id, so it keeps the id from its layout.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached for updatePlayPauseButtons. The other controls
        // only need their click listener, and onClick dispatches on the view id.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler; the following lines dereference it without a
        // check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Use this for maximum performance if the layout size doesn't change.
        trackList.setHasFixedSize(true);

        // Use a linear layout manager.
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Computed once per instance, then passed to AppInfo.getAppName when share text falls back
        // to the app name.
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameId(this);
        }

        // Whether track info was being shown or fetched before the restart.
        boolean restoringTrackInfo = false;
        // On a restart the flags and dialog texts are taken from the bundle. restoringTrackInfo
        // becomes true when the info dialog was open or a fetch was still pending.
        if (savedInstanceState != null) {
            // Restore the values of some variables.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;

            // Restore the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Restore the scroll position if currently showing track info.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes straight back into the title view, so the screen does not show
            // the placeholder while the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not start the auto-play
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already busy with this playlist, it is either loaded from file
        // or built from resources. When it is busy, the result will arrive through
        // PlaylistManagerReceiver.
        if (!Audio525825_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the playlist must be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio525825_track_types, R.array.Audio525825_track_files);
            if (playlistExpandable) {
                // Enable refresh option menu action.
                refreshActionNeeded = true;
                boolean ageUnknown = showingTrackInfo || restoringTrackInfo;
                // The file may be at most one day old (24 × 60 × 60 × 1000 = 86,400,000 ms). While
                // track info is being restored, 0 is passed instead of that limit.
                long maxAgeMilliseconds = ageUnknown ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(maxAgeMilliseconds);
            }
            else {
                // Load list from resource.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525825/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio525825_track_files, R.array.Audio525825_track_titles, R.array.Audio525825_track_descriptions, R.array.Audio525825_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // While the manager is busy, the flags are computed only on a fresh start; after a
            // restart they come from the bundle. An expansion in progress shows the refresh
            // progress.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio525825_track_types, R.array.Audio525825_track_files);
            }
            if (Audio525825_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Let the system know that the media controls are tied to music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current display orientation (may change).
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stored for later use; it stays -1 when no display is returned.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react to coming back from the background. An EXPANDED status
        // expands again. A SAVED status reloads the file with the same one-day age limit as
        // onCreate, written here as 86400000L.
        if (playlistExpandable) {
            // Refresh advertisements.
            AdManager.refresh();

            PlaylistStatus status = Audio525825_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read on every start, so a change made elsewhere in preferences takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if not bound yet.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers are created and registered only when absent, and onStop sets them back to
        // null. The playlist manager receiver is the one that carries load and expand results.
        if (audioServiceReceiver == null) {
            // Listen for broadcasts from the audio service.
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Listen for broadcasts from the ringtone service.
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Listen for broadcasts from the playlist manager.
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // The controls are drawn at once from whatever service state is known; a service not yet
        // connected gives the idle appearance.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list state.
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance later sets it again when
        // the pause is part of a configuration change.
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, which
        // would write the file anyway.
        if (playlistExpandable && !Audio525825_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled so it cannot post results to a stopped activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Release the service.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister broadcast receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the view objects, they will be found again later.
        titleView = null;
        seekBar = null;

        // Handle refresh action menu item.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled and the pending item dropped, so no callback shows
        // a dialog for a destroyed activity.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Asks the manager to load the playlist file with an age limit. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.action.LOAD",
                null, this, Audio525825_PlaylistManager.class);
        loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525825_playlist.json");
        loadIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Saves the first fully visible row into the per-activity preferences, together with the
     * playback state name and the current index when a playlist exists.
     */
    private void saveListState() {
        if (listLayoutManager == null)
            return;

        // Save the list index.
        int firstVisibleItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example while the list is empty, so index 0 is
        // stored instead.
        if (firstVisibleItem == -1)
            firstVisibleItem = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;

        editor.putInt("listIndex", firstVisibleItem);

        if (playlist != null) {
            // Save the playlist status.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void restoreListScrollPosition() {
        // Get previous list index and scroll to it.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        // Defaults to the top when nothing was saved.
        int firstVisibleItem = prefs.getInt("listIndex", 0);

        if (listLayoutManager != null)
            listLayoutManager.scrollToPosition(firstVisibleItem);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set after onPause has cleared it, so it is true in the instance being replaced from here
        // until it is destroyed.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the values of some variables.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position if currently showing track info.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        // Supplies audio_main as this activity's layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check uses the shared static helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The fixed type and the title resource below identify this screen to the analytics layer.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525825_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen returns no useful result code, so the permission is checked
        // again. Granted, the stored request continues into applyRingtoneWithPermission, which
        // next checks storage permission; denied, the stored values are cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue with the pending request.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applyRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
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
        // The banner is loaded again into the same ad container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Use the repeat mode from preferences.
        // If there are no preferences, use the repeat mode from the playlist or the service.

        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Use the shuffle mode from preferences.
        // If there are no preferences, use the shuffle mode from the playlist or the service.

        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences preferences = getPlayerPreferences();
        // A stored value that is not the name of a RepeatMode constant makes valueOf throw.
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences preferences = getPlayerPreferences();
        // The same rule applies to the shuffle mode stored under "PLAYLIST_MODE".
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();
        // Play always points the service at our list and plays its current index, or index 0
        // without a list. This works even when the service was playing another playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // Start playing the current track of the playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                // Send action to AudioService.
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    String errorMessage = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle is a two-way toggle: SEQUENTIAL turns it on, and any other mode turns it
            // off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else {
                String message = getString(R.string.audio_shuffle_is_off);
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound to the adapter, are ignored.
        if (position < 0)
            return;

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    // Populate the context menu of a list item.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group ID of each entry selects the action and the item ID carries the list position,
        // which onContextItemSelected decodes. Groups are 6 for info, 1 for ringtone (only on
        // devices with telephony), 2 for notification, 3 for alarm and 4 for share.
        AudioItem audioItem = null;

        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Add menu item for track info.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add items to the context menu.
        // Use the position as item ID.
        if (showRingtoneOption && hasTelephony()) {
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

    // Context menu item listener.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        boolean changed = false;
        Intent intent = null;
        // The item ID is the list index, the group ID identifies the action.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 1:
                // Set the selected item as ringtone.
                if (showRingtoneOption) {
                    // Each sound type goes straight to the storage-permission step when
                    // write-settings access is already allowed, and otherwise first asks for that
                    // access. The request code and the item index travel together through both
                    // steps.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_RINGTONE, index);
                    } else {
                        // Request permission.
                        requestWriteSettingsPermission(REQUEST_RINGTONE, index);
                    }
                }
                break;

            case 2:
                // Set the selected item as notification sound.
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_NOTIFICATION, index);
                    } else {
                        // Request permission.
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case 3:
                // Set the selected item as alarm sound.
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(REQUEST_ALARM, index);
                    } else {
                        // Request permission.
                        requestWriteSettingsPermission(REQUEST_ALARM, index);
                    }
                }
                break;

            case 4:
                // The share text describes the chosen item. If that description comes out empty,
                // it falls back to a "listening to" line with the app name.
                if (showShareOption) {
                    String audioText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioText = buildTrackDescription(audioItem);
                            if (audioText.length() == 0)
                                audioText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioText);
                        }
                        else {
                            String errorMessage = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the item.
                playTrackAt(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause, only if this playlist is playing in the service.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        // Disable autostart.
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // Stop, only if this playlist is playing in the service.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        // Disable autostart.
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 18:
                // Clear the cached item size.
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        // Disable autostart.
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 11:
                // Download the item and play it when the download completes.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams are not downloadable.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent pendingIntent = createPlayIntentCaller(playlist, audioItem, index);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Queue the item for download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams are not downloadable.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String uri = audioItem.uri;

                        if (audioCacheService != null) {
                            audioCacheService.download(uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download of the item.
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                }
                break;

            case 19:
                // Delete the downloaded file of the item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 6:
                // Show track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
        }

        // Every recognised group reports the selection as handled.
        return true;
    }

    // Builds the pending intent that starts playing the item once its download completes.
    private PendingIntent createPlayIntentCaller(final Playlist playlist, final AudioItem audioItem, int position) {
        int playRequestCode = RequestCodes.next();

        Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);

        if (playlist != null)
            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525825_PlaylistManager.getActionPrefix());

        // Set the title if available.
        String trackTitle = audioItem.title;
        // The title extra is added only when the item has a non-empty title.
        if (trackTitle != null && !trackTitle.isEmpty())
            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", trackTitle);

        // Intent that reloads the playlist.
        Intent loadIntent = Audio525825_PlaylistManager.createLoadIntent(this, "Audio525825_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

        playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        return PendingIntent.getService(this, playRequestCode, playIntent, 0);
    }

    private static String getAudioEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the runtime storage permission before setting a sound. When it is missing, the
     * request uses soundType as its request code, so onRequestPermissionsResult can tell which
     * type was asked for.
     */
    private void applyRingtoneWithPermission(final int soundType, final int audioItemIndex) {
        // Keep the type, will continue when the permission is granted.
        pendingRequestCode = soundType;
        pendingRingtoneType = audioItemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation, request the permission when confirmed.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // pendingRequestCode holds the soundType stored above at this
                                // point, so both request paths use the same code.
                                ActivityCompat.requestPermissions(Audio525825.this, permissions, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the item and the type.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the item and the type.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                String[] permissions = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, soundType);
                // Result will be handled in onRequestPermissionsResult callback.
            }
        }
        else {
            // Permission has already been granted.
            switch (soundType) {
                case REQUEST_RINGTONE:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsRingtone(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the index and request code.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingRingtoneType supplies the item index.
        // An empty grantResults array, as when the request is interrupted, sets nothing. The
        // pending values are cleared afterwards in every case, including codes passed to the base
        // class.
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Attempt to set the selected item as a ringtone.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Attempt to set the selected item as a notification sound.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Attempt to set the selected item as an alarm sound.
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the index and request code.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private String getSoundTypeName(int soundType) {
        int resourceId;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
        }
        return getString(resourceId);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. The info dialog inflates the view that onPrepareDialog
        // fills. OK or cancel clears showingTrackInfo so the dialog is not restored after a
        // restart.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling the progress dialog stops a running fetch and removes the
                        // dialog, so the next showDialog builds a fresh one. Without a running
                        // task the cancel does nothing more.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each time the info dialog is shown, the saved fields are copied into the view. Every
        // optional section is shown or hidden together with its heading and divider line,
        // depending on whether its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView mainTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (mainTitle != null) {
                    // Restore the title.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            // No title.
                            : getString(R.string.track_has_no_title);
                    mainTitle.setText(title);
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView detail = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year and status sections below follow the same show-or-hide
                // pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detail != null) {
                        detail.setText(trackInfoArtist);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detail != null)
                        detail.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                detail = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detail != null) {
                        detail.setText(trackInfoAlbum);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detail != null)
                        detail.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                detail = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detail != null) {
                        detail.setText(trackInfoYear);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detail != null)
                        detail.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                detail = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detail != null) {
                        detail.setText(trackInfoShoutcast);
                        detail.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detail != null)
                        detail.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                detail = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null)
                        header.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (detail != null) {
                        detail.setText(trackInfoDescription);
                        detail.setVisibility(View.VISIBLE);

                        // Scroll to the saved position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (header != null)
                        header.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (detail != null)
                        detail.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_PROGRESS) {
            // Opening the progress dialog starts the metadata fetch for the recorded item. Streams
            // use the stream status fetch, assets are read from the APK, and other items use the
            // remote reader. Each task is kept in pendingInfoTask so it can be cancelled.
            final AudioItem taskItem = pendingTrackItem;
            if (taskItem != null) {
                if (taskItem.type.isLiveStream()) {
                    // A stream whose URL matches the last remembered failure is not fetched again;
                    // it goes straight to the info dialog with empty status.
                    if (isDifferentHtml(taskItem.uri)) {
                        // Fetch the stream metadata.
                        pendingTrackItem = taskItem;
                        ShoutcastMetadataTask infoTask = new ShoutcastMetadataTask(new ShoutcastMetadataTask.DownloadListener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A successful status result goes to showTrackInfo, which closes
                                // the progress dialog and opens the info dialog.
                                showTrackInfo(taskItem, info);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                // A server without a status page (-1) or with an unreadable one
                                // (-3) is remembered, so it is not asked again.
                                if (errorCode != ShoutcastMetadataTask.ERROR_UNREACHABLE)
                                    lastBadHtml = url;
                            }
                        });
                        pendingInfoTask = infoTask;
                        infoTask.execute(new String[]{taskItem.uri});
                        return;
                    }
                    showTrackInfo(taskItem, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = taskItem;
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // No tags (null) shows the item without title, album, artist and year.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        // The pending fields are cleared at once, so a later cancel or restart
                        // does not fetch this item again.
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = taskItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset paths are prefixed with the playlist folder when one is set, for example
                // folder "audio" with uri "a.mp3" gives "audio/a.mp3".
                if (taskItem.isAsset()) {
                    // Read the info from the bundled asset file.
                    AssetMetadataTask infoTask = new AssetMetadataTask(listener);
                    pendingInfoTask = infoTask;
                    try {
                        String uri = taskItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor. The catch then drops the task and removes the progress
                        // dialog without showing any info.
                        infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Remove the progress dialog.
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its URI by the remote task, which reports
                // through the same listener.
                RemoteMetadataTask infoTask = new RemoteMetadataTask(listener);
                pendingInfoTask = infoTask;
                infoTask.execute(new String[]{taskItem.uri});
                return;
            }
            else {
                // If the handler is null, do nothing.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Remove the progress dialog.
                            removeDialog(DIALOG_PROGRESS);
                            // Show the saved info in the dialog.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the "listening to" share text. Examples: title "T" with album "A" and year "Y" gives
     * "T (A, Y)"; artist "R" and year "Y" give "T (R, Y)"; no extras give just "T". A shareable
     * item appends a space and its URI. Without a title the URI alone is used, and a null item
     * gives the template with an empty string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String trackDescription = "";

        if (audioItem != null) {
            String audioText;
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                // Build the description from the available fields: title, album, artist, year.
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioYear = audioItem.year;

                boolean album = audioAlbum != null && audioAlbum.length() > 0;
                boolean artist = audioArtist != null && audioArtist.length() > 0;
                boolean year = audioYear != null && audioYear.length() > 0;

                if (album || artist || year) {
                    audioText = audioTitle + " (";

                    if (album) {
                        audioText += audioAlbum;
                        if (artist) {
                            audioText += ", " + audioArtist;
                        }
                        if (year) {
                            audioText += ", " + audioYear;
                        }
                    }
                    else {
                        if (artist) {
                            audioText += audioArtist;
                            if (year) {
                                audioText += ", " + audioYear;
                            }
                        }
                        else if (year) {
                            audioText += audioYear;

                        }
                    }
                    audioText += ")";
                }
                else audioText = audioTitle;

                trackDescription = audioText;
                if (audioItem.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            }
            else {
                // Use the uri as description.
                String audioFileName = null;
                audioFileName = audioItem.uri;
                if (audioFileName != null && audioFileName.length() > 0) {
                    audioText = audioFileName;
                    trackDescription = audioText;
                }
            }
        }

        String description = getString(R.string.listening_to, trackDescription);
        return description;
    }

    private void expandPlaylist() {
        // Hands the manager an empty playlist with the fixed id, modes and owner, plus the
        // resource IDs of the four track arrays. SAVE_AFTER_EXPANDING asks the manager to write
        // the file itself, which is why the PLAYLIST_EXPANDED handler does not save.
        Intent expandIntent = new Intent("com.privator.med_abdelmutalib.Audio525825.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio525825_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525825/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio525825_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525825_track_files);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525825_track_titles);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525825_track_descriptions);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525825_track_types);
        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525825_playlist.json");

        expandIntent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show the refresh progress.
        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // If the view is not set up yet, return.
        if (trackList == null)
            return;

        // The adapter is created once, with this activity as context and both listeners. Later
        // calls only swap in the new playlist, so the RecyclerView keeps its adapter.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525825);
            trackList.setAdapter(playlistAdapter);
        }
        else {
            // Update existing adapter.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        // Auto-play runs only with both a playlist and a service. It starts the track only if the
        // service is stopped, or paused on a different playlist; paused on this one, it is left
        // alone. Either way the pending request is dropped, and with nothing pending the method
        // returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrackAt(0);
            }
            else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private boolean isPlaylistActive() {
        // True only when both exist and the service's playlist matches ours; most UI updates are
        // gated on this.
        return (audioService != null && playlist != null) ? playlist.matches(audioService.getPlaylist()) : false;
    }

    private void showRefreshAction() {
        // Show the progress on the refresh item, or remember to do so once the menu is created.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    private void hideRefreshAction() {
        // Also clears the deferred flag, so a menu created later does not show progress that has
        // already ended.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Modify the options menu.
        if (showShareAction) {
            // Modify the share item.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A deferred progress request is
        // replayed once the item has been found.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mainItem;
        MenuItem subItem;

        // Check the items matching the current modes.
        mainItem = menu.findItem(R.id.shuffle_mode);
        if (mainItem != null) {
            SubMenu shuffleMenu = mainItem.getSubMenu();
            if (shuffleMenu != null) {
                // The submenu check marks follow the current modes each time the menu opens; any
                // shuffle mode other than SEQUENTIAL checks "on".
                int subItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subItem = shuffleMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        mainItem = menu.findItem(R.id.repeat_mode);
        if (mainItem != null) {
            SubMenu repeatMenu = mainItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subItemId;
                switch (repeatMode) {
                    // Unknown repeat modes check the "off" entry.
                    default:
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }

                subItem = repeatMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            default:
                result = false;
                break;

            // The list position is saved before expanding, so the reloaded list scrolls back to
            // the same place.
            case R.id.refresh: {
                // Save the list state before expanding.
                saveListState();

                // Expand the playlist.
                expandPlaylist();

                getAudioEventName();
                getActivityTitleForAnalytics();

                result = true;
            }
            break;

            // Repeat entries act only when a playlist exists, and pass no toast text.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                    result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                    result = false;
                break;

            // The shuffle entries apply the mode but return false, so the base class also sees the
            // selection.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.share: {
                String audioText = "";
                // A prepared service shares its now-playing text, unless that is the placeholder,
                // plus the current item's URI when shareable; this may be another playlist's
                // track. Otherwise the current item of our list is described, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String audioTitle = audioService.getNowPlayingText();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                        audioText = getString(R.string.listening_to, audioTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable()) {
                        if (audioText.length() > 0)
                            audioText += " ";
                        audioText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing, share the current track of the list.
                    AudioItem audioItem = playlist.getCurrentItem();
                    audioText = buildTrackDescription(audioItem);
                }

                if (audioText.length() == 0) {
                    audioText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, audioText);

                startActivity(intent);

                result = true;
            }
            break;

            case R.id.goto_current_track: {
                // Scroll the list to the current track; without one, say so.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listLayoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                    result = true;
                    break;
                }
                String errorMessage = getString(R.string.no_current_track);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }

        // Unhandled items go to the base class.
        return result ? result : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor_, int defaultColor_) {
        // -1 means no swatch color. Otherwise the bottom controls take the toolbar color, and
        // applyToolbarTheme then tints the icons with the default color.
        if (swatchColor_ != -1) {
            toolbarColor = swatchColor_;

            // Add background color to bottom group.
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(defaultColor_);
    }

    private void applyToolbarTheme(int defaultColor_) {
        // Without a given color, use the primary color of the toolbar theme.
        if (defaultColor_ == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeStyle != 0)
                defaultColor_ = activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeStyle));
        }
        else activeColor = defaultColor_;
        inactiveColor = activeColor;
        int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeStyle != 0) {
            // Get inactive color from style, falling back to the active color.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeStyle), activeColor);
        }
        // Play, pause, previous, next, the title and both time texts use the active color. The
        // shuffle and repeat indicators start inactive until updateShuffleIcon and
        // updateRepeatIcon recolor them.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the title to the active color.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        // Set the color of the current time text to the active color.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of the shuffle indicator to the inactive color.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set the color of the repeat indicator to the inactive color.
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set the color of the total time text to the active color.
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Runs off the UI thread and reconciles each list item's cache record with the files on disk
     * and with the service's playback. onPostExecute refreshes the list only if something changed.
     * activity must be assigned before execute, because doInBackground dereferences it, and onStop
     * cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525825 activity;

        @Override
        protected Object doInBackground(Object[] parms) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Downloaded files are only kept flagged while the cache can be read. Queued
                // downloads start only while it can be written.
                boolean autoRestart = NetworkState.isCacheReadable();
                boolean queued = NetworkState.isCacheWritable();
                // The size is read once; the loops also stop as soon as the task is cancelled.
                int listSize = activity.playlist.size();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), so no row of
                    // ours counts as the playing one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int position = 0; position < listSize && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(currentItem);

                            // Items unknown to the cache service keep their state; only the
                            // playback marking below can still apply to them.
                            if (activity.audioCacheService.hasItem(uri)) {
                                // If the file does not exist, reset the item state.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged item loses its flag when the cache is unreadable or the file is
                                // missing. A downloaded item is flagged when the file is there and
                                // reset to NONE otherwise.
                                if (cacheItem.offline) {
                                    if (!(autoRestart && exists(cacheItem))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean exists = autoRestart && exists(cacheItem);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState itemCacheState = cacheItem.state;

                                // A queued item starts downloading only while the cache is
                                // writable, and only if it is downloadable and not a live stream.
                                if (queued && itemCacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((itemCacheState == CacheState.PLAYING ||
                                        itemCacheState == CacheState.STREAMING) &&
                                        (!samePlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of the active playlist gets STREAMING or PLAYING
                            // while the service plays and PAUSED while it is paused; any other
                            // service state leaves it unchanged.
                            if (samePlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // AudioService is not connected.
                    for (int position = 0; position < listSize && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;

                            if (!activity.audioCacheService.hasItem(uri))
                                continue;

                            // If the file does not exist, reset the item state.
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.offline) {
                                if (!(autoRestart && exists(cacheItem))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (autoRestart && exists(cacheItem)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        private boolean exists(CacheItem item) {
            // A file counts as present only with a bound cache service, a non-empty file name, and
            // an existing file at the path the service builds.
            return activity.audioCacheService != null && item.fileName != null &&
                    item.fileName.length() > 0 &&
                    new File(activity.audioCacheService.getFilePath(item.fileName)).exists();
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task skips the update. The result is always the Boolean from
            // doInBackground.
            Boolean changed = (Boolean) result;
            if (isCancelled())
                return;

            if (changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
