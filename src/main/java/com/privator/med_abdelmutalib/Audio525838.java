/*
 * Shows a list of audio tracks with play, pause, previous, next, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio525838_PlaylistManager service, which
 * answers with local broadcasts handled by PlaylistManagerReceiver. Commands go to the audio
 * service as intents. Its state comes back through the binding and through AudioServiceReceiver
 * broadcasts, which refresh the seek bar, time labels, title and buttons. A row's context menu
 * opens a track info dialog, sets a ringtone, notification or alarm sound behind permission
 * checks, shares the track or acts on the cache. onStart binds and registers the receivers, and
 * onStop undoes both.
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport and mode buttons. PlaylistAdapter rows
 * report taps and context menu requests back to it through the two adapter listener interfaces.
 */
public class Audio525838
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * The -1 values are "none" markers. For pendingPermissionType and pendingPermissionTrack they
     * mean no ringtone request is waiting. For autoPlayTrack they mean no track was asked for.
     * themeIndex is filled in onCreate. Both tints start at the same translucent white until
     * applyToolbarColors replaces them. The service connections, blink task and progress task are
     * built here so they exist before onStart first binds.
     */
    public Audio525838()
    {
        this.themeIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        this.streamType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = 0xdfffffff;
        this.inactiveColor = 0xdfffffff;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareMenuEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder iBinder)
            {
                // The binder is unwrapped through its serviceRef. If that reference returns null,
                // the null checks below skip the playlist hand-off, but the bound flag is still
                // set.
                Audio525838.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
                Audio525838.this.serviceBound = true;
                // The progress UI is refreshed first so the seek bar, times and buttons match
                // whatever the service is already doing when the activity reconnects.
                Audio525838.this.updateProgressUi();
                // A track of this playlist left paused makes the current-time label blink, as the
                // Paused broadcast does.
                if (Audio525838.this.audioService != null &&
                        Audio525838.this.isPlayingThisPlaylist() &&
                        Audio525838.this.audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (Audio525838.this.blinker != null)
                        Audio525838.this.blinker.start();

                }

                // Reconciles the two playlists after binding: the activity's list is handed to an
                // empty service, or adopted from the service when the two match, so that both
                // share one current index.
                if (Audio525838.this.playlist != null && Audio525838.this.audioService != null)
                {
                    Playlist p = Audio525838.this.audioService.getPlaylist();
                    // The service has no playlist, or an empty one: ours is given to it, starting
                    // at position 0 with auto-resume off.
                    if (p == null || p.size() == 0)
                    {
                        Audio525838.this.audioService.setPlaylist(Audio525838.this.playlist);
                        Audio525838.this.audioService.startPosition = 0;
                        Audio525838.this.audioService.setAutoResume(false);
                    }
                    else if (Audio525838.this.playlist.matches(p))
                    {
                        // The service's instance replaces ours, so index and playback state seen
                        // by the list are the service's own. The adapter is pointed at it as well.
                        Audio525838.this.playlist = p;
                        Audio525838.this.audioService.startPosition = 0;
                        Audio525838.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio525838.this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);

                    }

                    // Autoplay requests from the launching intent can only run once a service
                    // exists. An explicit track wins over the generic pending flag. Both markers
                    // are cleared so a later rebind does not start playback again.
                    if (Audio525838.this.autoPlayTrack >= 0)
                    {
                        Audio525838.this.playTrackAt(Audio525838.this.autoPlayTrack);
                        Audio525838.this.autoPlayTrack = -1;
                        Audio525838.this.autoPlayPending = false;
                    }
                    else if (Audio525838.this.autoPlayPending)
                    {
                        Audio525838.this.playTrackAt(0);
                        Audio525838.this.autoPlayPending = false;
                    }

                }

                // The icons are redrawn after binding because the fallback chain in
                // getEffectiveShuffleMode and getEffectiveRepeatMode can reach the service.
                Audio525838.this.updateShuffleIcon(Audio525838.this.getEffectiveShuffleMode());
                Audio525838.this.updateRepeatIcon(Audio525838.this.getEffectiveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName s)
            {
                // Only the bound flag is dropped; audioService keeps its last reference until
                // onDestroy clears it.
                Audio525838.this.serviceBound = false;
            }

        };
        this.cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder iBinder)
            {
                // The cache service is reached the same way as the player service. A cache file is
                // selected first, and then the activity-specific cache file is merged into it and
                // deleted, so the merge has a target.
                Audio525838.this.cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
                Audio525838.this.cacheBound = true;
                Audio525838.this.cacheService.selectCache("audio_cache.dat");
                Audio525838.this.cacheService.mergeAndDeleteCache("Audio525838_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName s)
            {
                Audio525838.this.cacheBound = false;
                // Clearing cacheNotifier along with the flag keeps a stale holder from outliving
                // the connection.
                Audio525838.this.cacheNotifier = null;
            }

        };
        // Each run of this task flips the current-time label. Starting from blinkOn false, the
        // first run hides it and sets blinkOn true, and the next run shows it again. stopTimeBlink
        // stops the timer and forces the label visible.
        this.blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio525838.this.currentTimeView != null)
                {
                    if (Audio525838.this.blinkOn)
                        Audio525838.this.currentTimeView.setVisibility(View.VISIBLE);
                    else
                        Audio525838.this.currentTimeView.setVisibility(View.INVISIBLE);
                    Audio525838.this.blinkOn = ! Audio525838.this.blinkOn;
                }
            }

        });
        // Self-rescheduling progress tick: it reads the service position, writes it to the seek
        // bar and label, and posts itself again after 1000 ms only while the service reports
        // playing. A pause or stop therefore ends the loop on its own.
        this.progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (Audio525838.this.audioService != null)
                    if (Audio525838.this.seekBar != null)
                    {
                        int pos = Audio525838.this.audioService.getPosition();
                        // A position of -1 from the service is shown as "0:00" rather than being
                        // formatted.
                        if (pos != -1)
                        {
                            Audio525838.this.seekBar.setProgress(pos);
                            Audio525838.this.setCurrentTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            Audio525838.this.seekBar.setProgress(pos);
                            Audio525838.this.setCurrentTimeText("0:00");
                        }

                        if (Audio525838.this.audioService.isPlaying())
                            Audio525838.this.seekBar.postDelayed(Audio525838.this.progressUpdater, 1000);

                    }


            }

        };
    }

    /**
     * Background colour from the toolbar swatch, applied to the music controls strip.
     */
    private int toolbarColor;
    private static boolean enabledFlag = true;
    /**
     * One helper shared by every instance, used only for the parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Index used to pick the app name for share text. It stays -1 until onCreate resolves it.
     */
    int themeIndex;
    /**
     * Which sound to set while a permission step is in progress: 1 ringtone, 2 notification, 3
     * alarm. It doubles as the permission request code.
     */
    private int pendingPermissionType;
    /**
     * Playlist row whose audio is to be set once permissions are granted.
     */
    private int pendingPermissionTrack;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType streamType;
    /**
     * Last text put in the title view. It is saved across recreation and compared with the
     * no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    /**
     * A single Toast reused by showToast, so rapid mode toggles replace the message instead of
     * queueing new ones.
     */
    private Toast toast;
    /**
     * Tint for enabled controls and for shuffle or repeat when on.
     */
    private int activeColor;
    /**
     * Tint for shuffle or repeat when off. It is derived from activeColor in applyToolbarColors.
     */
    private int inactiveColor;
    /**
     * serviceBound is true between onServiceConnected and unbind. serviceBinding marks a bind
     * request already sent, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private View trackInfoView;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHolder cacheNotifier;
    /**
     * Background cache reconciliation. It is cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the resource arrays need the playlist manager to expand them. It decides between
     * manager loading and direct building, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback of track 0 once a service and playlist exist.
     */
    private boolean autoPlayPending;
    /**
     * Set just before a configuration-change recreation and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Refresh menu item whose action view shows loading progress. It is null when no refresh item
     * is shown.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh menu item is kept in the options menu.
     */
    private boolean needRefresh;
    /**
     * Playlist the list shows. It may be replaced by the service's instance or by one delivered
     * from the playlist manager.
     */
    private Playlist playlist;
    /**
     * Current phase of the blinking time label, flipped by the blink task.
     */
    private boolean blinkOn;
    private final Handler handler;
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1.
     */
    private int autoPlayTrack;
    /**
     * True while the track info dialog (id 2) is meant to be showing. It is saved so a recreated
     * activity knows it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). It is saved as a
     * Parcelable so a recreation can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info dialog's scroll view, saved and restored across recreation.
     */
    int trackInfoScrollY;
    /**
     * Metadata fetch in progress. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    CancellableTask pendingTask;
    /**
     * Stream URI compared against in hasDifferentHtml. It is marked volatile because it can be
     * read and written from different threads.
     */
    volatile String lastBadHtml;
	/**
	 * Texts shown by the info dialog sections. A null or empty value hides its section in
	 * onPrepareDialog.
	 */
	String infoTitle;
    String infoAlbum;
	String infoArtist;
	String infoYear;
    String infoShoutcast;
	String infoDescription;
    /**
     * View references below are looked up on first use and cached. onStop drops titleView and
     * seekBar so they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private BlinkTimer blinker;
    /**
     * Remembers that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Runnable progressUpdater;

    /**
     * Yields "audio_event": the lower-cased prefix joined with "_event".
     */
    private static String getEventAction()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only when both a playlist and a service exist and Playlist.matches says the service
     * holds this playlist. Most UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (this.playlist != null && this.audioService != null)
            return this.playlist.matches(this.audioService.getPlaylist());
        else
            return false;
    }

    /**
     * Starts playback of one row. The local playlist's index moves even when nothing can be
     * played. The service is only told to play when the adapter returns an item for that position
     * and a service reference exists.
     */
    private void playTrackAt(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null && this.audioService != null)
        {
            // The service gets our playlist and a fresh start at position 0, with auto-resume off,
            // before the play intent names the track.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // The action and target class come from the service object itself, so the intent
            // reaches the same service type that is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next title update look it up again.
            this.titleView = null;
            // If no binding exists yet, the play intent also binds, and onServiceConnected
            // refreshes the UI. Otherwise the UI is refreshed now.
            if (!this.serviceBound)
            {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateProgressUi();
            }

        }
    }

    /**
     * Creates the list adapter on first call and rebinds it to the current playlist after that,
     * then scrolls to the saved row. Pending autoplay runs only if the service is stopped, or
     * paused on a different playlist. For example, with autoPlayTrack 3 and the service paused on
     * this same playlist, nothing plays and the marker is still cleared.
     */
    private void refreshRecyclerAdapter()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio525838));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);

        }
        restoreListScroll();

        if (this.playlist != null && this.audioService != null)
            if (this.autoPlayTrack >= 0)
            {
                boolean saved = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !saved))
                    playTrackAt(this.autoPlayTrack);

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            }
            else if (this.autoPlayPending)
            {
                boolean saved = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !saved))
                    playTrackAt(0);

                this.autoPlayPending = false;
            }

    }

    /**
     * Player-wide preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The repeat mode is resolved in order: the saved preference, then the playlist's mode, then
     * the service's, then OFF. readSavedRepeatMode returns null only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null)
            if (this.playlist != null)
                mode = this.playlist.repeatMode;
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;

        return mode;
    }

    /**
     * The shuffle mode is resolved in the same order as the repeat mode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null)
            if (this.playlist != null)
                mode = this.playlist.shuffleMode;
            else if (this.audioService != null)
                mode = this.audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;

        return mode;
    }

    /**
     * A missing key reads as OFF. A stored string that is not a RepeatMode constant name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * A missing key reads as SEQUENTIAL. Unknown stored names throw as in readSavedRepeatMode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Shuffle on only changes the tint to activeColor and keeps the current drawable. The other
     * modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }

    }

    /**
     * Repeat modes are shown by drawable and tint. ONE_TRACK uses the repeat-one icon. ALL_TRACKS
     * and OFF share the plain icon and differ only by active or inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null)
            switch (mode)
            {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }

    }

    /**
     * Reads listIndex (default 0), which saveListPosition writes into the activity's own
     * preferences file, not the player file. The list scrolls there only when a layout manager
     * exists.
     */
    private void restoreListScroll()
    {
        int pos = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            pos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(pos);

        }

    }

    /**
     * A "playing" argument counts only if the service is playing this playlist, so a track from
     * another playlist shows the play button here. Exactly one of play and pause is visible
     * afterwards, provided both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying)
            isPlaying = isPlayingThisPlaylist();

        ImageButton play = this.playButton;
        if (play == null)
        {
            play = (ImageButton)findViewById(R.id.play);
            this.playButton = play;
        }

        if (this.playButton != null)
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);

        ImageButton pause = this.pauseButton;
        if (pause == null)
        {
            pause = (ImageButton)findViewById(R.id.pause);
            this.pauseButton = pause;
        }

        if (this.pauseButton != null)
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);

    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible (-1). It also saves the
     * playlist's playback state name and current index. commit() writes synchronously before
     * onPause returns.
     */
    private void saveListPosition()
    {
        if (this.layoutManager != null)
        {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", pos);

                    if (this.playlist != null)
                    {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    ed.commit();
                }

            }

        }

    }

    /**
     * Writing system settings needs an explicit grant only from API 23. Earlier versions report
     * true.
     */
    private boolean canWriteSystemSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * False for a null value or one equal to lastBadHtml, so a stream URI that matches it skips
     * the metadata fetch.
     */
    private boolean hasDifferentHtml(String html)
    {
        return (html != null && ! html.equals(this.lastBadHtml));
    }

    /**
     * The current-time view is looked up once and cached. Nothing is written if the layout lacks
     * it.
     */
    private void setCurrentTimeText(String timeStr)
    {
        TextView currentTime = this.currentTimeView;
        if (currentTime == null)
        {
            currentTime = (TextView)findViewById(R.id.time_current);
            this.currentTimeView = currentTime;
        }

        if (this.currentTimeView != null)
            this.currentTimeView.setText(timeStr);

    }

    /**
     * The total-time view is cached the same way as the current-time view.
     */
    private void setTotalTimeText(String timeStr)
    {
        TextView totalTime = this.totalTimeView;
        if (totalTime == null)
        {
            totalTime = (TextView)findViewById(R.id.time_total);
            this.totalTimeView = totalTime;
        }

        if (this.totalTimeView != null)
            this.totalTimeView.setText(timeStr);

    }

    /**
     * statusText is stored even when the view is missing, so later checks and saved state see the
     * intended text.
     */
    private void setTrackTitleText(String status)
    {
        this.statusText = status;
        TextView title = this.titleView;
        if (title == null)
        {
            title = (TextView)findViewById(R.id.track_title);
            this.titleView = title;
        }

        if (this.titleView != null)
            this.titleView.setText(status);

    }

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager
     * is treated as having one.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;

        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;

        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        // External storage counts as usable only in the MEDIA_MOUNTED state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The manager's
     * current playlist is set first to an item-less playlist carrying the id, modes and owner
     * class. The EXPAND intent then names the track arrays and the JSON file, and asks for a save
     * after expanding. The result arrives as a PLAYLIST_EXPANDED broadcast, and the refresh item
     * shows progress meanwhile.
     */
    private void loadPlaylistFromResources()
    {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525838_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525838/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = (getClass().getName());

        Audio525838_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525838_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525838_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525838_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525838_track_types);

        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525838_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter falls back
     * to loadPlaylistFromResources.
     */
    private void loadPlaylistWithMaxAge(long maxAge)
    {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.action.LOAD", null, this, Audio525838_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525838_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.action.SAVE", null, this, Audio525838_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525838_playlist.json");

        // The manager saves its current playlist, so ours must be set before the SAVE intent is
        // sent.
        Audio525838_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Hands the new playlist to the audio service, keeping the current track position where possible.
    private void checkListChanges(Playlist newPlaylist)
    {
        // Does nothing unless both a service and a new playlist exist.
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // If the service's playlist is another list that does not match the new one, the
                // method returns before setPlaylist, leaving the service's unrelated playlist in
                // place.
                Playlist.validate();
                if (!servicePlaylist.equals((Object)this.playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    // The service's own index is trusted only when its item at that index is the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list by item and then by URI. For example, if the current item sits at row 4
                    // of the new list, index 4 is kept.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes over the service's playback state, so row decorations match
                // what is actually playing.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // This is reached when the service has no playlist, holds this.playlist itself, or
            // holds a matching one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id passed to onClick.
     * Back or outside-touch dismissal goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Second permission step for setting a sound. The request is remembered first, because the
     * dialog and the system prompt finish asynchronously. Without storage permission it either
     * explains and then asks, or asks at once. The type serves as the request code that
     * onRequestPermissionsResult switches on. With permission already granted, the service starts
     * now and the pending request is cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int track)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            switch (id)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from the field at click time, so it
                                    // is the type stored when the dialog opened.
                                    ActivityCompat.requestPermissions(Audio525838.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            Audio525838.this.pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining, or any other button, drops the pending request.
                                    Audio525838.this.pendingPermissionType = -1;
                                    Audio525838.this.pendingPermissionTrack = -1;
                                    break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            Audio525838.this.pendingPermissionType = -1;
                            Audio525838.this.pendingPermissionTrack = -1;
                        }

                    });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu types map to the service's sound codes: 1 to 1 (ringtone), 2 to 2 (notification), 3
        // to 4 (alarm). These are the same codes getRingtoneTypeLabel accepts.
        switch (type)
        {
            case 1:
                startSetRingtoneService(track, 1);
                break;
            case 2:
                startSetRingtoneService(track, 2);
                break;
            case 3:
                startSetRingtoneService(track, 4);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * First permission step when the app may not write system settings. After the user agrees, the
     * system's write-settings screen for this package opens with request code 50. onActivityResult
     * then continues with the storage step using the stored type and track.
     */
    private void requestWriteSettingsAndSet(int type, int track)
    {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    switch (id)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse("package:com.privator.med_abdelmutalib");
                            intent.setData(uri);
                            Audio525838.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio525838.this.pendingPermissionType = -1;
                            Audio525838.this.pendingPermissionTrack = -1;
                            break;
                    }
                }

            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    Audio525838.this.pendingPermissionType = -1;
                    Audio525838.this.pendingPermissionTrack = -1;
                }

            });

    }

    /**
     * Builds the "listening to" sentence for an item. Title plus any non-empty album, artist and
     * year go in parentheses, separated by commas. A shareable item gets its URI appended, and an
     * item with no title uses only its URI. For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". A null item still yields the listening_to string, with
     * an empty description.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear)
                {
                    description = title + " (";

                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                            description += (", " + artist);

                        if (hasYear)
                            description += (", " + year);
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                            description += (", " + year);
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }

                    description += ")";
                }
                else
                {
                    description = title;
                }

                if (item.isShareable())
                {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                    description = item.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Empty or null text is ignored. The shared Toast instance is created on first use and
     * retextured after that.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(s);
                this.toast.show();
            }

        }
    }

    /**
     * Shares the description of row i as plain text through an ACTION_SEND chooser-less intent. A
     * missing playlist or item shows an error toast instead. The app name is used when the
     * description is empty.
     */
    private void shareTrackInfo(int i)
    {
        Intent sendIntent = null;
        String shareText = "";
        int errorId = -1;
        Playlist playlist = this.playlist;
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
                shareText = buildTrackDescription(item);
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));

                sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
            }
            else
            {
                errorId = R.string.error_could_not_get_selected_item;
            }

        }
        else
            errorId = R.string.error_no_playlist;

        if (sendIntent != null)
            startActivity(sendIntent);
        else
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, the item
     * not a live stream, and, for ringtones (type 1) only, telephony present. Each failure shows
     * its own toast. The item, the playlist folder and the sound code go to SetRingtoneService.
     */
    private void startSetRingtoneService(int i, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item = null;

                if (this.playlist.isValidIndex(i))
                    item = this.playlist.getItem(i);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != 1)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the codes 1, 2 and 4. Any other value throws IllegalArgumentException, so
     * callers must pass the mapped code and not the menu type 3.
     */
    private String getRingtoneTypeLabel(int type)
    {
        String label;

        switch (type)
        {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return label;
    }

    /**
     * Redraws all playback UI from the service. The seek bar is looked up again on each call. When
     * the service is on this playlist, the bar's range becomes the duration and the title is
     * filled in if it is unset or shows no_track. Position and total are written, and the tick
     * loop starts if the service is playing. Otherwise everything is reset to an idle "no track"
     * display and the list redrawn.
     */
    private void updateProgressUi()
    {
        SeekBar seekBar;

        this.seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            // The bar is enabled only for this playlist, so dragging cannot seek a track from
            // another list.
            if (this.audioService != null && isPlayingThisPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared())
                {
                    int position;
                    int duration;

                    seekBar = this.seekBar;
                    // The seek bar's maximum is the service's duration, so progress and position
                    // share one unit.
                    duration = this.audioService.getDuration();
                    seekBar.setMax(duration);

                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    position = this.audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar = this.seekBar;
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // The total label uses the same -1 check as the position: -1 shows "0:00".
                    position = this.audioService.getDuration();
                    if (position != -1)
                        setTotalTimeText(TimeFormatter.format(position));
                    else
                        setTotalTimeText("0:00");

                    if (this.audioService.isPlaying())
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
                else
                {
                    this.seekBar.setProgress(0);
                }

                // A fresh listener is attached on each refresh. Only user drags seek, and only
                // while the service is on this playlist, but the time label follows the thumb in
                // every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio525838.this.audioService != null)
                        {
                            if (Audio525838.this.isPlayingThisPlaylist())
                                Audio525838.this.audioService.seekTo(progress);

                            Audio525838.this.setCurrentTimeText(TimeFormatter.format(progress));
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

                updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                // The row list is redrawn so no row still shows a playing state.
                RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();

                if (itemAdapter != null)
                    itemAdapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * If the refresh item exists, its action view expands to show progress. Otherwise
     * progressPending records the request, and onCreateOptionsMenu calls back here once the item
     * exists.
     */
    private void showRefreshAction()
    {
        boolean flag = true;

        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            flag = false;
        }

        this.progressPending = flag;
    }

    /**
     * Collapsing also clears any request not yet shown.
     */
    private void hideRefreshAction()
    {
        if (this.refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Applies a shuffle mode to our playlist, to the service's playlist, to the icon and to the
     * saved preference. When turning shuffle on, our list is reshuffled. The service's list is
     * reshuffled only if its order differs from ours, which also covers the case of both being the
     * same instance, so it is not shuffled twice. The toast appears only for a non-empty message,
     * and menu selections pass null.
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String toastMessage)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null)
        {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffleNeeded;

                if (this.playlist != null)
                {
                    shuffleNeeded = !servicePlaylist.hasSameOrder(this.playlist);
                }
                else
                {
                    shuffleNeeded = true;
                }

                if (shuffleNeeded)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the icon and persists
     * REPEAT_MODE, so getEffectiveRepeatMode returns it from then on.
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String toastMessage)
    {
        if (this.audioService != null)
            this.audioService.setRepeatMode(newMode);

        if (this.playlist != null)
            this.playlist.repeatMode = newMode;

        updateRepeatIcon(newMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Stops the blink and leaves the label visible, so a stop can never leave it hidden mid-blink.
     */
    private void stopTimeBlink()
    {
        if (this.blinker != null)
            if (this.currentTimeView != null)
            {
                this.blinker.stop();
                this.currentTimeView.setVisibility(android.view.View.VISIBLE);
            }

    }

    /**
     * Recomputes the control tints. A swatch value of -1 means none, and the toolbar theme's
     * primary text colour is used instead. If the theme attribute does not resolve either, the
     * previous activeColor stays. The inactive tint is the theme's secondary text colour derived
     * from the active one, or equal to it without a theme. Shuffle and repeat start with the
     * inactive tint, and their update methods recolour them when on.
     */
    private void applyToolbarColors(int swatchColor)
    {
        int color;
        int themeId;

        if (swatchColor == -1)
        {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context context = ThemeUtils.createThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryTextColor(context);
                this.activeColor = color;
            }
        }
        else
        {
            color = swatchColor;
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
            this.inactiveColor = color;
        }

        ImageView imageView = (android.widget.ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (android.widget.TextView)findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }

        titleView = (android.widget.TextView)findViewById(R.id.time_current);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }

        imageView = (android.widget.ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        imageView = (android.widget.ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        titleView = (android.widget.TextView)findViewById(R.id.time_total);
        if (titleView != null)
        {
            titleView.setTextColor(this.activeColor);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio525838_activity_title);
    }

    /**
     * Delegates to the shared static helper with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    /*
        PlaylistAdapter.ItemClickListener
     */
    @Override
    public final void onItemClick(int adapterPosition)
    {
        // Negative adapter positions, such as a row no longer bound, are ignored.
        if (adapterPosition < 0)
            return;

        playTrackAt(adapterPosition);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If
        // the permission is now held and a request is pending, the storage-permission step
        // continues. If it is still missing, the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSystemSettings())
            {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1)
                    requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionTrack);
            }
            else
            {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is the track info dialog. It is filled from the info fields each time it is
        // shown. Every optional section (heading, divider line and text) is visible only when its
        // value is non-empty, and the title falls back to track_has_no_title.
        if (id == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                View view = this.trackInfoView;
                // All views are looked up in the view inflated by onCreateDialog, which is why
                // trackInfoView must be non-null here.
                TextView titleText = (TextView)view.findViewById(R.id.title_text);

                if (titleText != null)
                    titleText.setText((this.infoTitle != null && this.infoTitle.length() > 0) ?
                            this.infoTitle : getString(R.string.track_has_no_title));

                view = this.trackInfoView;
                View artistHeading = view.findViewById(R.id.artist_heading);

                view = this.trackInfoView;
                View artistLine = view.findViewById(R.id.artist_line);

                view = this.trackInfoView;
                TextView artistText = (TextView)view.findViewById(R.id.artist_text);

                if (this.infoArtist != null && this.infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(android.view.View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(android.view.View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(android.view.View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(android.view.View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(android.view.View.GONE);
                }

                view = this.trackInfoView;
                View albumHeading = view.findViewById(R.id.album_heading);

                view = this.trackInfoView;
                View albumLine = view.findViewById(R.id.album_line);

                view = this.trackInfoView;
                TextView albumText = (TextView)view.findViewById(R.id.album_text);

                if (this.infoAlbum != null && this.infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(android.view.View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(android.view.View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(android.view.View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(android.view.View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(android.view.View.GONE);
                }

                view = this.trackInfoView;
                View yearHeading = view.findViewById(R.id.year_heading);

                view = this.trackInfoView;
                View yearLine = view.findViewById(R.id.year_line);

                view = this.trackInfoView;
                TextView yearText = (TextView)view.findViewById(R.id.year_text);

                if (this.infoYear != null && this.infoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(android.view.View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(android.view.View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(android.view.View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(android.view.View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(android.view.View.GONE);
                }

                view = this.trackInfoView;
                View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);

                view = this.trackInfoView;
                View shoutcastLine = view.findViewById(R.id.shoutcast_line);

                view = this.trackInfoView;
                TextView shoutcastText = (TextView)view.findViewById(R.id.shoutcast_text);

                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(android.view.View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(android.view.View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(android.view.View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(android.view.View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(android.view.View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(android.view.View.GONE);
                }

                view = this.trackInfoView;
                View descriptionHeading = view.findViewById(R.id.description_heading);

                view = this.trackInfoView;
                View descriptionLine = view.findViewById(R.id.description_line);

                view = this.trackInfoView;
                TextView descriptionText = (TextView)view.findViewById(R.id.description_text);

                if (this.infoDescription != null && this.infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(android.view.View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(android.view.View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(android.view.View.VISIBLE);

                        view = this.trackInfoView;
                        ScrollView scrollView = (ScrollView)view.findViewById(R.id.scrollview);

                        // The scroll is posted so it runs after the new text is laid out. This
                        // restores trackInfoScrollY, for example after a rotation.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, Audio525838.this.trackInfoScrollY);
                                }

                            });
                    }

                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(android.view.View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(android.view.View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(android.view.View.GONE);
                }
            }

        }
        else if (id == 3)
        {
            // Dialog 3 is the progress dialog. Preparing it starts the metadata fetch for
            // pendingItem, and the fetch's listener later calls showTrackInfo or posts an error
            // runnable.
            AudioItem item = this.pendingItem;

            if (item != null)
            {
                // A live stream's stream info is downloaded unless its URI equals lastBadHtml. In
                // that case the dialog goes straight to showTrackInfo with empty info.
                if (item.type.isLiveStream())
                {
                    if (hasDifferentHtml(item.uri))
                    {
                        this.pendingItem = item;

                        ShoutcastMetadataTask.DownloadListener listener = new Audio525838StreamInfoListener(this, item);

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                        this.pendingTask = task;

                        task.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                this.pendingItem = item;

                MetadataListener listener = new Audio525838TagsListener(this, item);
                // Tags of a bundled asset are read from an asset file descriptor. The playlist
                // folder, when set, is prefixed: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3".
                if (item.isAsset())
                {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.pendingTask = task;

                    try
                    {
                        String asset = item.uri;

                        String folder = (this.playlist != null) ? this.playlist.folder : null;

                        if (folder != null && !"".equals(folder))
                            asset = folder + "/" + asset;

                        AssetFileDescriptor descriptor = getAssets().openFd(asset);
                        task.execute(new AssetFileDescriptor[] {descriptor});

                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the pending fetch is abandoned and the
                        // item info runnable is posted instead.
                        e.printStackTrace();

                        this.pendingTask = null;
                        this.pendingItem = null;

                        if (this.handler != null)
                            this.handler.post(new Audio525838ItemInfoRunnable(this, item));

                        return;
                    }
                }

                // Any other item has its tags read by RemoteMetadataTask from the item's URI.
                RemoteMetadataTask task = new RemoteMetadataTask(listener);
                this.pendingTask = task;

                task.execute(new String[] {item.uri});
                return;
            }

            // No pending item: the error runnable is posted.
            if (this.handler != null)
                this.handler.post(new Audio525838TrackInfoErrorRunnable(this));
        }

    }

    /**
     * Background pass that brings cache records for each playlist item in line with files on disk
     * and with the service's playback. It reads everything through its activity field. It returns
     * true when any record changed, so onPostExecute redraws the list. The loops stop early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio525838 activity;

        @Override
        final protected Object doInBackground(Object[] parameters) {

            Boolean result = Boolean.valueOf(false);

            if (activity.playlist != null && activity.cacheService != null)
            {
                AudioItem currentItem;
                boolean sameAsCurrent;

                // The cache flags are read once, so every item in one pass is judged against the
                // same snapshot.
                boolean wifionly = NetworkState.isCacheReadable();
                boolean online = NetworkState.isCacheWritable();

                if (activity.audioService != null)
                {
                    // If the service is on another playlist, the current item is
                    // AudioItem.empty(), so no row counts as the one playing.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    if (samePlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            sameAsCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A locked record keeps its lock only while the cache can be read
                                // and the cached file is still on disk. Otherwise the lock is
                                // cleared.
                                if (cacheItem.offline)
                                {
                                    boolean exists = false;

                                    if (wifionly && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        exists = true;
                                    }

                                    if (!exists)
                                    {
                                        activity.cacheService.setItemFlag(url, false);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                                else
                                {
                                    // A record in the DOWNLOADED state that is not yet flagged
                                    // gets the flag when its file exists. Otherwise it goes back
                                    // to NONE, so the row no longer offers a missing file.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = false;

                                        if (wifionly && activity.cacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                        {
                                            exists = true;
                                        }

                                        if (exists)
                                            activity.cacheService.setItemFlag(url, true);
                                        else
                                            activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);

                                        result = Boolean.valueOf(true);
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued records start downloading only when the writable flag is
                                // set and the item is downloadable and not a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && ! item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (! samePlaylist || ! sameAsCurrent)
                                    {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        result = Boolean.valueOf(true);
                                    }
                                }
                            }

                            // The current row's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state it is left as
                            // is, and continue skips setting the result.
                            if (samePlaylist && sameAsCurrent)
                            {
                                AudioCacheService cacheService;
                                CacheItem.CacheState itemState;

                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService = activity.cacheService;
                                        itemState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.cacheService;
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService = activity.cacheService;
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                cacheService.setItemState(url, itemState);
                                result = Boolean.valueOf(true);
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the offline and downloaded checks run. Queue and
                    // playback states are left untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && ! isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.offline)
                                {
                                    boolean exists = false;

                                    if (wifionly && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        exists = true;
                                    }

                                    // A flagged record whose file is still there is left alone,
                                    // and continue skips marking the pass as changed.
                                    if (!exists)
                                        activity.cacheService.setItemFlag(url, false);
                                    else
                                        continue;

                                    result = Boolean.valueOf(true);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;

                                    if (wifionly && activity.cacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists())
                                    {
                                        exists = true;
                                    }

                                    if (exists)
                                        activity.cacheService.setItemFlag(url, true);
                                    else
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);

                                    result = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        final protected void onCancelled(){
        }

        @Override
        final protected void onPostExecute(Object o)
        {
            // The background result is the Boolean built in doInBackground. The list is redrawn
            // only when it is true and the task was not cancelled.
            Boolean result = (Boolean)o;

            if (! isCancelled() && result.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter itemAdapter = activity.recyclerView.getAdapter();

                    if (itemAdapter != null)
                        itemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Delivers fetched details to the info dialog. The pending fetch is cleared at once, and the
     * UI work is posted to the handler. The progress dialog is removed, and for real info the
     * stream's song title is added below the item title after a blank line. Status, listeners,
     * peak, maximum and bitrate lines fill the stream section. Artist, album and year are blanked,
     * the description comes from the item, and dialog 2 is shown at scroll 0.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        this.pendingItem = null;
        this.pendingTask = null;

        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String subTitle;

                    Audio525838.this.removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that exact value counts
                    // as "no info".
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String lineSeparator;

                        lineSeparator = System.getProperty("line.separator");

                        String description = info.getSongTitle();
                        if (description.length() > 0)
                            Audio525838.this.infoTitle = item.title + lineSeparator + lineSeparator + description;
                        else
                            Audio525838.this.infoTitle = item.title;

                        String tempStr = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        subTitle = tempStr + lineSeparator;

                        subTitle += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        subTitle += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        subTitle += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        subTitle += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        Audio525838.this.infoTitle = item.title;
                        subTitle = "";
                    }

                    Audio525838.this.infoShoutcast = subTitle;
                    Audio525838.this.infoArtist = "";
                    Audio525838.this.infoAlbum = "";
                    Audio525838.this.infoYear = "";
                    Audio525838.this.infoDescription = item.description;

                    Audio525838.this.trackInfoScrollY = 0;
                    Audio525838.this.showingTrackInfo = true;

                    Audio525838.this.showDialog(2);

                    Audio525838.this.hasDifferentHtml(item.uri);
                }
            });
    }

    void clearTrackInfo()
    {
        this.pendingTask = null;
    }

    void prepareTrackInfoDialog()
    {
        this.pendingItem = null;
    }

    void updateTrackInfoViews()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Builds the screen and picks how the playlist arrives. A restored bundle brings back dialog,
     * title and refresh state, while a fresh launch reads AutoPlayTrack. If the playlist manager
     * is idle, an expandable playlist is requested from it. Any other playlist is built right away
     * from the resource arrays. While the manager is busy, the refresh item is shown if it is
     * expanding.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525838_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is swapped for the music controls layout before the buttons below are
            // looked up in it. It is hidden if inflation yields nothing.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        ImageButton playButton = this.playButton;
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
            this.playButton = playButton;
        }

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        ImageButton pauseButton = this.pauseButton;
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
            this.pauseButton = pauseButton;
        }

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        View button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain the recycler. Later code uses it without null checks.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        boolean recreated;

        if (this.themeIndex == -1)
            this.themeIndex = AppInfo.getAppNameId(this);

        recreated = false;
        // A saved pendingItem means a metadata fetch was under way, so recreated is true.
        if (icicle != null)
        {
            this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = icicle.getString("LastBad7Html");

            AudioItem item = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            this.pendingItem = item;

            if (item != null)
                recreated = true;

            this.infoTitle = icicle.getString("TrackInfoTitle");
            this.infoAlbum = icicle.getString("TrackInfoAlbum");
            this.infoArtist = icicle.getString("TrackInfoArtist");
            this.infoYear = icicle.getString("TrackInfoYear");
            this.infoShoutcast = icicle.getString("TrackInfoShoutcast");
            this.infoDescription = icicle.getString("TrackInfoDescription");
            this.trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            String statusText = icicle.getString("StatusText");
            this.statusText = statusText;

            if (statusText != null)
                setTrackTitleText(statusText);

            this.progressPending = icicle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = icicle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so a rotation does not restart
        // playback.
        if (intent != null && icicle == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if (! Audio525838_PlaylistManager.isLoading(this))
        {
            boolean runOnce = true;

            this.playlistExpandable = com.privator.med_abdelmutalib.Playlist.isExpandable(this, R.array.Audio525838_track_types, R.array.Audio525838_track_files);

            if (this.playlistExpandable)
            {
                this.needRefresh = true;

                // A recreation with the info dialog open or a fetch under way loads with a maximum
                // age of 0 instead of 86400000 ms (24 hours).
                if (this.showingTrackInfo || recreated)
                    runOnce = false;

                loadPlaylistWithMaxAge(runOnce ? 86400000L : 0L);
            }
            else
            {
                // For a non-expandable playlist, tracks come straight from the four resource
                // arrays with the effective modes, and the list is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio525838/playlist_9";
                builder = builder.addTracks(
                        this,
                        R.array.Audio525838_track_files,
                        R.array.Audio525838_track_titles,
                        R.array.Audio525838_track_descriptions,
                        R.array.Audio525838_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getEffectiveShuffleMode();
                builder.repeatMode = getEffectiveRepeatMode();
                builder.ownerClassName = getClass().getName();

                this.playlist = builder.build();

                refreshRecyclerAdapter();
            }
        }
        else
        {
            if (icicle == null)
            {
                // While the manager is still loading on a fresh launch, expandability is computed
                // here so the refresh item and onStop saving behave the same as on the idle path.
                this.playlistExpandable = com.privator.med_abdelmutalib.Playlist.isExpandable(this, R.array.Audio525838_track_types, R.array.Audio525838_track_files);
                needRefresh = this.playlistExpandable;
            }

            if (Audio525838_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null)
            this.displayRotation = display.getRotation();

        // The theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 inflates the track info view that onPrepareDialog fills, and either button or
        // cancel clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
        // it cancels the fetch and removes the dialog, so the next showDialog(3) rebuilds it.
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Audio525838.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio525838.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any fetch so its listener cannot act on this instance, stops the blink and drops the
     * service reference.
     */
    @Override
    public void onDestroy()
    {
        if (this.pendingTask != null)
        {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The scroll position is saved on each pause, so restoreListScroll reopens at the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    /**
     * Request codes are the types 1 to 3 passed by requestStoragePermissionAndSet, and each maps
     * to sound code 1, 2 or 4. A first result of 0 means granted. The pending request is cleared
     * in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean handled = true;

        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    startSetRingtoneService(this.pendingPermissionTrack, 1);

                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    startSetRingtoneService(this.pendingPermissionTrack, 2);

                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    startSetRingtoneService(this.pendingPermissionTrack, 4);

                break;
            default:
                handled = false;
        }


        if (!handled)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Only manager-backed playlists are reloaded on restart. EXPANDED status expands the resources
     * again, and SAVED loads the file with a 24-hour maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (! this.playlistExpandable)
            return;

        AdManager.refresh();

        PlaylistStatus status = Audio525838_PlaylistManager.getStatus(this);

        if (status == PlaylistStatus.EXPANDED)
            loadPlaylistFromResources();
        else if (status == PlaylistStatus.SAVED)
            loadPlaylistWithMaxAge(86400000L);

    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The dialog scroll offset is taken from the live view
     * only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        AudioItem pendingItem = this.pendingItem;
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);

        state.putString("LastBad7Html", this.lastBadHtml);

        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo)
        {
            View trackInfoView = this.trackInfoView;
            if (trackInfoView != null)
            {
                View controlView = trackInfoView.findViewById(R.id.scrollview);
                if (controlView != null)
                {
                    this.trackInfoScrollY = controlView.getScrollY();
                    state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }

        state.putString("TrackInfoTitle", this.infoTitle);
        state.putString("TrackInfoAlbum", this.infoAlbum);
        state.putString("TrackInfoArtist", this.infoArtist);
        state.putString("TrackInfoYear", this.infoYear);
        state.putString("TrackInfoShoutcast", this.infoShoutcast);
        state.putString("TrackInfoDescription", this.infoDescription);

        state.putBoolean("StartProgressWhenActionReady", this.progressPending);
        state.putBoolean("NeedRefreshAction", this.needRefresh);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * Each start reads the player type, binds the audio service once (guarded by both flags),
     * registers the three local receivers if they are not already registered, and redraws the
     * progress UI. Before the binding completes, that redraw shows the idle state, and
     * onServiceConnected redraws it again.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (! this.serviceBound && !this.serviceBinding)
        {
            this.serviceBinding = true;

            // Binding uses the service's START action with player type 0.
            Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);

            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");

            filter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.updateProgressUi();
    }

    /**
     * Reverses onStart. An expandable playlist is saved unless a save is already running, the
     * cache task is cancelled, the service unbound and the receivers unregistered. The cached
     * title and seek bar are dropped and the refresh progress is collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && ! Audio525838_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null)
        {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means no swatch colour, so the controls keep their background. The
        // foreground value still goes to applyToolbarColors, where -1 selects the theme colour.
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            android.widget.LinearLayout musicControls = (android.widget.LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            // Refresh saves the list position and then rebuilds the playlist from resources
            // through the manager.
            case R.id.refresh:
                saveListPosition();
                loadPlaylistFromResources();

                getEventAction();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
            {
                if (this.audioService != null)
                {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

                break;
            }
            // Stop sends the service's stop action when a service exists.
            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex()))
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.share:
            {
                // Share text prefers the service's now-playing text when a track is prepared,
                // skipping the no_track text, plus the item URI when shareable. Otherwise the
                // playlist's current item is described. If everything is empty, the app name is
                // used.
                String shareText = "";

                if (this.audioService != null && this.audioService.isPrepared())
                {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        if (!trackTitle.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isShareable())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    shareText = buildTrackDescription(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeIndex));

                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);

                startActivity(sendIntent);

                break;
            }
            // Shuffle choices return false, so the item is also passed on to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            // Repeat choices apply only with a playlist present. Without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;
            case R.id.repeat_mode_all:
                if (this.playlist == null)
                    handled = false;
                else
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                break;
            default:
                handled = false;
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is pinned as an always-visible action with its icon, or removed when
        // sharing is disabled.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept and remembered only when needRefresh is set. A progress request
        // made before the menu existed is replayed here.
        if (this.needRefresh)
        {
            this.refreshItem = menu.findItem(R.id.refresh);

            if (this.progressPending)
                showRefreshAction();
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the effective shuffle and repeat modes each time
        // the menu opens.
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode savedMode = getEffectiveShuffleMode();
                MenuItem menuItem = subMenu.findItem((savedMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null)
        {
            SubMenu subMenu = groupItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode savedMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (savedMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
        PlaylistAdapter.ContextMenuListener
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each added entry uses its group id as the action code and the row position as its item
        // id, which onContextItemSelected decodes. The codes are 6 for info, 1 for ringtone (only
        // on telephony devices), 2 for notification, 3 for alarm and 4 for share.
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem item = this.playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position. An id of -1 is not a row action and goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            AudioItem ai;

            Intent intent;

            switch (item.getGroupId())
            {
                // Sound requests run write-settings permission first, then storage permission, and
                // only then SetRingtoneService.
                case 1:
                    if (this.ringtoneAllowed)
                    {
                        if (canWriteSystemSettings())
                            requestStoragePermissionAndSet(1, position);

                        else
                            requestWriteSettingsAndSet(1, position);
                    }

                    break;
                case 2:
                    if (this.notificationAllowed)
                    {
                        if (canWriteSystemSettings())
                            requestStoragePermissionAndSet(2, position);

                        else
                            requestWriteSettingsAndSet(2, position);
                    }

                    break;
                case 3:
                    if (this.alarmAllowed)
                    {
                        if (canWriteSystemSettings())
                            requestStoragePermissionAndSet(3, position);

                        else
                            requestWriteSettingsAndSet(3, position);
                    }

                    break;
                case 4:
                    if (this.shareAllowed)
                    {
                        shareTrackInfo(position);
                    }

                    break;
                // Info stores the item and shows progress dialog 3, whose preparation starts the
                // fetch.
                case 6:
                {
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(position);

                        if (ai != null)
                        {
                            this.pendingItem = ai;
                            this.showDialog(3);
                        }
                    }

                    break;
                }
                case 14:
                case 15:
                {
                    playTrackAt(position);

                    getEventAction();
                    getActivityTitleForAnalytics();

                    break;
                }
                // Stop and pause act only when the row is the current track of the playlist the
                // service holds. Other rows are ignored.
                case 17:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);

                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                case 16:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        if (samePlaylist && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);

                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                }
                // Reset rewinds the current track and zeroes its cached size. For any other row
                // only the cached size is zeroed, which requires the cache service. The list is
                // redrawn when anything was reset.
                case 18:
                {
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                        boolean reset = false;

                        if (samePlaylist && this.playlist.isCurrentIndex(position))
                        {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null)
                                this.cacheService.setItemSize(this.playlist.getUri(position), 0);

                            reset = true;
                        }
                        else if (this.cacheService != null)
                        {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            reset = true;
                        }

                        if (reset)
                        {
                            RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();

                            if (itemAdapter != null)
                                itemAdapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                // Download and play: builds a play intent for this row, wrapped in a PendingIntent
                // that fires when the download finishes. It carries the track index, playlist id,
                // manager prefix, title and a nested PendingIntent that reloads the playlist file.
                // Each PendingIntent gets a new code from RequestCodes.next(), so one does not
                // replace another.
                case 11:
                {
                    if (this.playlist != null)
                    {
                        AudioItem item2 = this.playlist.getItem(position);

                        if (item2 != null && item2.isDownloadable() && ! item2.type.isLiveStream())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item2.title;

                            Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);

                            if (playlist != null)
                                playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", playlist.id);

                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525838_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);

                            Intent loadIntent = Audio525838_PlaylistManager.createLoadIntent(this, "Audio525838_playlist.json");
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (service != null)
                            {
                                // A bound cache service takes the download directly. Otherwise a
                                // DOWNLOAD intent with the autoplay extras starts the cache
                                // service.
                                if (this.cacheService != null)
                                {
                                    this.cacheService.downloadItem(item2.uri, false, true, service);
                                }
                                else
                                {
                                    intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                    intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", service);

                                    startService(intent);
                                }

                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                // Download only: the same path as download and play, but without autoplay.
                case 12:
                {
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(position);
                        if (ai != null && ai.isDownloadable() && ! ai.type.isLiveStream())
                        {
                            if (this.cacheService == null)
                            {
                                intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", ai.uri);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.download(ai.uri);
                            }
                        }

                    }

                    break;
                }
                // Cancelling needs a bound cache service. Without one the request is dropped.
                case 13:
                {
                    if (this.playlist != null)
                    {
                        if (this.cacheService != null)
                        {
                            ai = this.playlist.getItem(position);

                            if (ai != null)
                            {
                                this.cacheService.cancelDownload(ai.uri);
                            }

                        }
                    }

                    break;
                }
                // Deleting goes through the bound cache service when there is one, or a DELETE
                // intent otherwise.
                case 19:
                {
                    if (this.playlist != null)
                    {
                        ai = this.playlist.getItem(position);

                        if (ai != null)
                        {
                            if (this.cacheService == null)
                            {
                                intent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", ai.uri);

                                startService(intent);
                            }
                            else
                            {
                                this.cacheService.deleteItem(ai.uri);
                            }
                        }

                    }

                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            int id = view.getId();
            if (id == R.id.play)
            {
                // Play gives the service our playlist and starts the playlist's current index, or
                // index 0 when there is no playlist.
                if (this.audioService != null)
                {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;

                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.stop)
            {
                if (this.audioService != null)
                {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }

            }
            else if (id == R.id.prev)
            {
                // Previous and next go to the service when it is playing this playlist. Otherwise
                // they only move our playlist's index and redraw the rows, without starting
                // playback.
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.previous();

                    RecyclerView.Adapter itemAdapter = this.recyclerView.getAdapter();

                    if (itemAdapter != null)
                        itemAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                else if (this.playlist != null)
                {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                    if (itemAdapter != null)
                        itemAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            }
            else if (id == R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Turns service broadcasts into UI updates. Every broadcast is ignored while the service is
     * not on this playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist())
                return;

            String statusMessage;

            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // While a track prepares, the title shows its text, pause is offered, the
                    // blink stops and the time resets.
                    case Preparing:
                        if (Audio525838.this.audioService != null)
                            setTrackTitleText(Audio525838.this.audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (Audio525838.this.seekBar != null)
                            Audio525838.this.seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;
                    // Playing goes through updateProgressUi, which restarts the one-second tick.
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio525838.this.blinker != null)
                        {
                            Audio525838.this.blinker.start();
                        }
                        break;
                    // On a stop, the seek bar and time reset and the title is blanked unless it
                    // already shows no_track.
                    case Stopped:
                        if (Audio525838.this.seekBar == null)
                            Audio525838.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (Audio525838.this.seekBar != null)
                            Audio525838.this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        if (Audio525838.this.statusText != null &&
                                !Audio525838.this.statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");

                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playing markers follow the service.
                RecyclerView.Adapter itemAdapter = recyclerView.getAdapter();

                if (itemAdapter != null)
                    itemAdapter.notifyDataSetChanged();
            }
            else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action))
            {
                if (Audio525838.this.seekBar != null)
                {
                    // A missing seek position reads as 0.
                    int pos = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    Audio525838.this.seekBar.setProgress(pos);
                    Audio525838.this.setCurrentTimeText(TimeFormatter.format(pos));
                }

            }
            else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                statusMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");

                // An empty now-playing text shows no_track. A text arriving while the service is
                // stopped blanks the title, unless the title is no_track.
                if (statusMessage == null || statusMessage.length() == 0)
                    statusMessage = getString(R.string.no_track);
                else if (Audio525838.this.audioService != null && Audio525838.this.audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (Audio525838.this.statusText != null &&
                            !Audio525838.this.statusText.equals(getString(R.string.no_track)))
                        statusMessage = "";
                }

                setTrackTitleText(statusMessage);
            }
            else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text. A null message leaves the title as is.
                statusMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");

                if (statusMessage != null)
                    setTrackTitleText(statusMessage);

            }
        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Applies playlist manager results to the screen. Both LOADED and EXPANDED adopt the manager's
     * current playlist with the effective modes, reconcile it with the service and redraw the list
     * and icons. EXPANDED also hides the refresh progress. NOT_LOADED starts an expansion from
     * resources.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;

            String action = intent.getAction();

            if ("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist = null;
                // This is computed before this.playlist is replaced, so it compares the service
                // with the old list. It is also true when the service has no playlist, in which
                // case the new list is handed over below.
                boolean isPlayingList = Audio525838.this.audioService != null &&
                        (Audio525838.this.audioService.getPlaylist() == null ||
                        Audio525838.this.audioService.getPlaylist().matches(Audio525838.this.playlist));

                shuffleMode = getEffectiveShuffleMode();
                repeatMode = getEffectiveRepeatMode();

                newPlaylist = Audio525838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio525838.this.playlist = newPlaylist;
                    Audio525838.this.playlist.repeatMode = repeatMode;
                    Audio525838.this.playlist.shuffleMode = shuffleMode;

                    Audio525838.this.checkListChanges(Audio525838.this.playlist);
                    Audio525838.this.refreshRecyclerAdapter();

                    Audio525838.this.updateShuffleIcon(getEffectiveShuffleMode());
                    Audio525838.this.updateRepeatIcon(getEffectiveRepeatMode());

                    // A loaded playlist is saved back to the file at once.
                    Audio525838.this.savePlaylistToFile();

                    if (isPlayingList)
                    {
                        Audio525838.this.audioService.setPlaylist(Audio525838.this.playlist);
                        Audio525838.this.audioService.startPosition = 0;
                    }

                    Audio525838.this.updateProgressUi();

                    if (Audio525838.this.audioService != null &&
                            Audio525838.this.isPlayingThisPlaylist() &&
                            Audio525838.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (Audio525838.this.blinker != null)
                            Audio525838.this.blinker.start();

                    }

                }

            }
            else if ("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                Audio525838.this.loadPlaylistFromResources();
            }
            else if ("com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist = null;
                // The same test as for LOADED, made against the playlist held before the
                // expansion.
                boolean playlistChanged = Audio525838.this.audioService != null &&
                        (Audio525838.this.audioService.getPlaylist() == null ||
                        Audio525838.this.audioService.getPlaylist().matches(Audio525838.this.playlist));

                shuffleMode = getEffectiveShuffleMode();
                repeatMode = getEffectiveRepeatMode();

                newPlaylist = Audio525838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    Audio525838.this.playlist = newPlaylist;
                    Audio525838.this.playlist.repeatMode = repeatMode;
                    Audio525838.this.playlist.shuffleMode = shuffleMode;

                    Audio525838.this.checkListChanges(Audio525838.this.playlist);
                    Audio525838.this.refreshRecyclerAdapter();

                    Audio525838.this.updateShuffleIcon(getEffectiveShuffleMode());
                    Audio525838.this.updateRepeatIcon(getEffectiveRepeatMode());

                    if (playlistChanged)
                    {
                        Audio525838.this.audioService.setPlaylist(Audio525838.this.playlist);
                        Audio525838.this.audioService.startPosition = 0;
                    }
                }

                Audio525838.this.hideRefreshAction();
            }
            else if (!"com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.privator.med_abdelmutalib.Audio525838.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR broadcast whose STATUS is ERROR_EXPANDING hides the refresh
                // progress. A status that is not a PlaylistStatus name makes valueOf throw.
                String infoStr = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");

                if (infoStr != null)
                {
                    PlaylistStatus infoCode = PlaylistStatus.valueOf(infoStr);

                    switch (infoCode)
                    {
                        case ERROR_EXPANDING:
                            Audio525838.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }

                }
            }
        }

    }

}
