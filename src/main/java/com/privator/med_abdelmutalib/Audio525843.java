/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending Intents to AudioService, which it also binds to so it can read
 * position, state and the service's own playlist. Loading, expanding and saving the playlist
 * happen in Audio525843_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and
 * replace the activity's playlist. AudioServiceReceiver copies playback broadcasts into the seek
 * bar, buttons and title. The binding and the local receivers are set up in onStart and released
 * in onStop. Track info for one row is fetched when dialog 3 is prepared, and the result fills the
 * trackInfo fields shown by dialog 2.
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
import android.graphics.PorterDuff;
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
 * Acts as View.OnClickListener for the transport and mode buttons wired in onCreate, and as the
 * row-click and context-menu callbacks of PlaylistAdapter, which receives this activity in
 * refreshPlaylistView.
 */
public class Audio525843 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    private static AndromoActivity.ActivityHelper parentReachabilityChecker = new AndromoActivity.ActivityHelper();
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text may replace the title.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. It is null until binding
     * completes, so almost every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when cacheConnection connects. When it is null, cache actions fall back to starting
     * AudioCacheService with an Intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState saves it, and
     * onPrepareDialog applies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill the rows of dialog 2. A null or empty value hides that row's
     * heading, line and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem; // item for which we're getting metadata
    /**
     * The running metadata fetch started for dialog 3. It is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    CancellableTask metadataTask;
    /**
     * Last stream URI recorded as having no usable status page. It is kept in the instance state,
     * and a live item whose URI equals it skips the network fetch in onPrepareDialog.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding by the playlist manager. In that case the
     * playlist comes from the saved file or an expand request instead of being built directly, and
     * onStop saves it.
     */
    private boolean playlistExpandable;
    private boolean refreshAfterLoad;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean startProgressOnReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh menu item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen. Its OK button and its cancel both clear it. When
     * onCreate restores it as true, the playlist file is reloaded with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHolder cacheTaskHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * String resource id of the app name, used in share text when no track text exists. It stays
     * -1 until onCreate looks it up.
     */
    int fallbackTitleId = -1;
    /**
     * Permission flow state: the pending request code (1 ringtone, 2 notification, 3 alarm) and
     * the row index are kept while a permission dialog or the settings screen is open. -1 means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so each new message updates one toast object instead of
     * creating another.
     */
    private Toast toast;
    /**
     * Tint colors for the controls. Primary is used for buttons, active mode icons and time text,
     * secondary for inactive shuffle and repeat icons. applyControlColors recomputes both.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds. serviceBinding marks a
     * bindService call in flight, so onStart does not bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for which context-menu and options-menu actions appear. onCreateItemContextMenu,
     * onContextItemSelected and onCreateOptionsMenu read them.
     */
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareContextAction;
    private boolean showShareMenuAction;
    /**
     * Flipped by each blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it is bound to the looper of the thread that constructs the
     * activity. Track-info results are posted through it before dialogs are touched.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Row index from the AutoPlayTrack Intent extra, or -1. It is used at most once, by
     * onServiceConnected or by refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    /**
     * Reschedules itself every second on the seek bar while the service reports playing, so the
     * seek bar and current time follow playback.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the two service connections and the two timer runnables. No views
     * exist yet, so every view field stays null until it is looked up.
     */
    public Audio525843() {
        super();
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        showRingtoneAction = true;
        showNotificationAction = true;
        showAlarmAction = true;
        showShareContextAction = true;
        showShareMenuAction = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the service. Later steps
                // check audioService for null before using it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshes the controls at once so the seek bar and buttons show whatever the
                // service is already doing.
                updatePlaybackUi();
                // If the service is paused on this playlist, the time display starts blinking
                // right after reconnecting.
                if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A non-empty service list that matches the local one is adopted as the
                    // activity's own instance, so both share the current index and state. A
                    // non-empty list that does not match is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A missing or empty service list is replaced by this activity's playlist,
                        // which then starts from position 0 without auto-resume.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    }
                    // A pending auto-play row is played once and cleared, and refreshAfterLoad is
                    // cleared with it so row 0 is not also started.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshAfterLoad = false;
                    }
                    else if (refreshAfterLoad) {
                        playTrackAt(0);
                        refreshAfterLoad = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        cacheServiceBound = false;
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // After selecting the shared cache file, this screen's own cache file name is
                // passed to mergeAndDeleteCache.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.mergeAndDeleteCache("Audio525843_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheServiceBound = false;
                cacheTaskHolder = null;
            }
        };
        // Each tick applies the current visibility and then flips it. A null currentTimeView makes
        // the tick do nothing.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Ends silently when the service or the seek bar is gone. onStop nulls seekBar,
                // which stops the loop at its next run.
                if (audioService != null && seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 still goes to the seek bar, but the time text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts only while playing, so a pause or stop ends the one-second cycle.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share line for one item. The title gets a parenthesised list of whichever of
     * artist, album and year are non-empty, then the URI after a space when the item is shareable,
     * and the whole is wrapped in the listening_to string. Example: title "Song", artist "A",
     * album "B" and no year give "Song (A, B)". An item with no title falls back to its URI, and a
     * null item gives listening_to with an empty argument.
     */
    private String buildTrackText(final AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            final String title2 = audioItem.title;
            if (title2 != null && title2.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title2;
                // With only album and year present, the result reads "title (album, year)". With
                // only year present it reads "title (year)".
                if (hasArtist || hasAlbum || hasYear) {
                    String string = title2 + " (";
                    if (hasArtist) {
                        string = string + artist;
                        if (hasAlbum) {
                            string = string + ", " + album;
                        }
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        string = string + album;
                        if (hasYear) {
                            string += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        string += year;
                    }
                    text = string + ")";
                }
                // The title is non-empty on this path, so a space always separates it from the
                // URI.
                if (audioItem.isShareable()) {
                    String withSpace = text;
                    if (text.length() > 0) {
                        withSpace = text + " ";
                    }
                    title = withSpace + audioItem.uri;
                }
                else {
                    title = text;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                title = audioItem.uri;
            }
        }
        // Every path, including an empty title string, goes through the listening_to format.
        return this.getString(R.string.listening_to, title);
    }

    /**
     * Runs a ringtone-type action for a row once storage write permission is held. With
     * permission, request codes 1, 2 and 3 map to sound types 1, 2 and 4 and go to setAsSound.
     * Without it, the method either shows a rationale dialog or asks the system directly. The
     * system's answer comes back through onRequestPermissionsResult with the same request code.
     */
    private void requestPermissionThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        // Stored first so the dialog buttons and onRequestPermissionsResult can still read them
        // after this method returns.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // Any value other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // -1 is the positive button and asks for the permission. The negative
                        // button (-2) and any other value drop the pending request.
                        switch (which) {
                            case -1:
                                ActivityCompat.requestPermissions(Audio525843.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio525843.this.pendingRequestCode);
                                break;

                            default:
                                Audio525843.this.pendingRequestCode = -1;
                                Audio525843.this.pendingTrackIndex = -1;
                                break;

                            case -2:
                                Audio525843.this.pendingRequestCode = -1;
                                Audio525843.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio525843.this.pendingRequestCode = -1;
                        Audio525843.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        switch (pendingRequestCode) {
            case 1:
                this.setAsSound(pendingTrackIndex, 1);
                break;

            case 2:
                this.setAsSound(pendingTrackIndex, 2);
                break;

            // Example: request code 3 from the alarm entry becomes setAsSound(index, 4), whose
            // label is alarm_sound.
            case 3:
                this.setAsSound(pendingTrackIndex, 4);
                break;

            default:
                break;
        }
        // Cleared after the direct path so a later permission result cannot reuse this row.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio525843_PlaylistManager to load the saved playlist JSON, passing maxAgeMillis in
     * the MAX_AGE_MILLISECS extra. The outcome arrives in PlaylistManagerReceiver: a loaded list
     * replaces the local one, and a not-loaded result starts expandPlaylist.
     */
    private void loadPlaylistFile(final long maxAgeMillis) {
        final Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.LOAD",
                null, this, Audio525843_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525843_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Turns a stream status result into the fields of dialog 2. The title gains the current song
     * after a blank line when one is known. The shoutcast text lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate, one per line. A null or empty
     * result leaves only the item title and an empty shoutcast text. Artist, album and year are
     * always cleared.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        String shoutcast;
        // Compared by reference with TrackInfo2.empty(), which onPrepareDialog passes when the
        // fetch is skipped.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune". An empty song title leaves just "Radio".
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + property + property + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Reached from onPrepareDialog and from the stream listener built there. It clears the task
     * and the pending item at once, then replaces dialog 3 with dialog 2 filled from the result.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // Dialog work is posted so it runs on the handler's looper, whichever thread delivered
            // the result.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio525843.this.removeDialog(3);
                    Audio525843.this.fillTrackInfo(audioItem, trackInfo);
                    // A new result always opens the dialog scrolled to the top.
                    Audio525843.this.trackInfoScrollY = 0;
                    Audio525843.this.showingTrackInfo = true;
                    Audio525843.this.showDialog(2);
                    Audio525843.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    // Drops the finished metadata task.
    void clearTrackInfo() {
        this.metadataTask = null;
    }

    // Forgets the item whose track info was being fetched.
    void prepareTrackInfoDialog() {
        this.pendingTrackInfoItem = null;
    }

    // The info dialog opens scrolled to its top.
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button: primary color while shuffling, otherwise the shuffle drawable in
     * the secondary color. The SHUFFLE branch keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, saves the mode under PLAYLIST_MODE and shows the message if it is non-empty.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the local list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when hasSameOrder reports it differs from the
            // local list, or when there is no local list.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.hasSameOrder(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
                else {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously. getSavedShuffleMode reads this key first, so the
                // stored value overrides the playlist's own mode from now on.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Shows the repeat state: ALL_TRACKS and ONE_TRACK use the primary tint with the repeat or
     * repeat-one drawable, and OFF uses the repeat drawable in the secondary tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, updates the icon, saves the
     * mode under REPEAT_MODE and shows the message if any. Unlike shuffle, the service is told
     * through its own setRepeatMode call.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause replaces play only when playback is on and the service is playing this activity's
     * playlist. The buttons are looked up on first use and cached.
     */
    private void updatePlayPauseVisibility(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                // 8 is View.GONE and 0 is View.VISIBLE, so only one of the pair takes space at a
                // time.
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(final String uri) {
        // True when the URI differs from the last URI stored in lastBadHtml. A null URI is never
        // treated as new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Asks the user to open the system screen that allows this package to write settings. The
     * return comes to onActivityResult with request code 50, which continues with the storage
     * permission step. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.privator.med_abdelmutalib"));
                        Audio525843.this.startActivityForResult(intent, 50);
                        break;

                    default:
                        Audio525843.this.pendingRequestCode = -1;
                        Audio525843.this.pendingTrackIndex = -1;
                        break;

                    case -2:
                        Audio525843.this.pendingRequestCode = -1;
                        Audio525843.this.pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio525843.this.pendingRequestCode = -1;
                Audio525843.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track if the service was playing the same list.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                // When the service's list is not this activity's own instance, it must at least
                // match the new list; otherwise the service is left untouched.
                if (!current.equals(this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if its item is the one the
                    // service is playing. Otherwise the playing item is looked up in the new list
                    // with indexOf, then with indexOfUri. Example: the service plays URI u;
                    // indexOf fails, indexOfUri finds u at 2, so row 2 becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list before handing it over.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            // Every hand-over of a list to the service resets startPosition to 0. The other call
            // sites below follow the same rule.
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise creates the Toast on first use and reuses it
     * afterwards.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Chooses the control colors and tints the buttons and time texts. A color of -1 means the
     * primary color comes from the toolbar theme's primary text color; any other value is used as
     * given. The secondary color starts equal to primary and becomes the theme's secondary text
     * color when a toolbar theme exists.
     */
    private void applyControlColors(int color) {
        // If the color is -1 and no toolbar theme resolves, primaryColor keeps its previous value.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.primaryColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Hands one row to SetRingtoneService as sound type 1, 2 or 4 after a series of checks, each
     * of which ends in a long toast on failure: external storage mounted, a playlist present, a
     * valid item, not a live stream, and for ringtones a phone radio.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem audioItem;
            if (this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }
            else {
                audioItem = null;
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasPhoneRadio() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes the row current in the local playlist, hands the playlist to the service and starts
     * playback of that row. If the service is not bound yet it binds, and onServiceConnected
     * refreshes the controls later; otherwise the controls update at once. Nothing is sent when
     * the adapter has no item at that row or no service is attached.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so playlistView must already be set, as onCreate
        // does.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        else {
            item = null;
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes updatePlaybackUi take the title from the service's
            // now-playing text.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm labels. Any other type
     * throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeLabel(final int soundType) {
        int label;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    label = R.string.ringtone;
                    break;

                case 2:
                    label = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }
        else {
            label = R.string.alarm_sound;
        }
        return this.getString(label);
    }

    /**
     * statusText is updated even when the title view is missing, so saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards, and starts the refresh animation. A playlist with only id, source, modes and
     * owner class set is placed in the manager first. The PLAYLIST_EXPANDED broadcast later
     * delivers the result to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio525843_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525843/playlist_13";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio525843_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525843_track_files);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525843_track_titles);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525843_track_descriptions);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525843_track_types);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525843_playlist.json");
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved scroll row, then handles auto-play. Auto-play starts only when the service is
     * stopped, or paused on a list that does not match, so a paused session of this same list is
     * not restarted.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525843));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListScroll();
        if (playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = playlist.matches(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                // Cleared even when nothing was started, so the request is used at most once.
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.refreshAfterLoad) {
                    return;
                }
                final boolean same = playlist.matches(audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrackAt(0);
                }
            }
            this.refreshAfterLoad = false;
        }
    }

    /**
     * A named private preferences file, separate from the per-activity preferences used for the
     * scroll row, holds the shuffle and repeat modes.
     */
    private SharedPreferences getSettingsPrefs() {
        return this.getSharedPreferences("com.privator.med_abdelmutalib.AudioActivity", 0);
    }

    /**
     * Checks the saved preference first, then the playlist, then the service, and finally falls
     * back to OFF. getSavedRepeatMode supplies OFF when nothing is saved, so the later fallbacks
     * apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if ((repeatMode = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getEffectiveRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        if ((shuffleMode = this.getSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(settingsPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return valueOf;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(settingsPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return valueOf;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing is saved.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Requires a bound service, a local playlist, and a match between the two lists. Most controls
     * act on the service only when this holds.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 no approval is needed, so the result is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a radio; phone type 0 (PHONE_TYPE_NONE) means no
     * radio.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu can start it.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        else {
            startLater = true;
        }
        this.startProgressOnReady = startLater;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressOnReady = false;
    }

    /**
     * Rebuilds the controls from the service. Without a service playing this playlist, it disables
     * and zeroes the seek bar, shows play, shows the no_track title and stops blinking. Otherwise,
     * once the service is prepared, it sets the seek range to the duration, fills both times,
     * takes the now-playing title when none is shown, and starts one-second progress updates while
     * playing. The seek listener is installed again on each call.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop nulls seekBar.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseVisibility(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's text replaces the title only when the view is uncached or the
                // title is null or no_track, so a title set by a broadcast stays.
                if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                String total;
                if (duration != -1) {
                    total = TimeFormatter.format(duration);
                }
                else {
                    total = "0:00";
                }
                this.setTotalTimeText(total);
                if (this.audioService.isPlaying()) {
                    // Each call may post another updater run, which keeps reposting only while
                    // playing.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek the service, and only on this playlist; otherwise the
                    // time label moves without affecting playback.
                    if (fromUser && Audio525843.this.audioService != null) {
                        if (Audio525843.this.isPlayingThisPlaylist()) {
                            Audio525843.this.audioService.seekTo(progress);
                        }
                        Audio525843.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    /**
     * Places the current playlist in the manager and asks it to save to the same JSON file that
     * loadPlaylistFile reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.action.SAVE", null, this, Audio525843_PlaylistManager.class);
        intent.putExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525843_playlist.json");
        Audio525843_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getEffectiveShuffleMode());
        this.updateRepeatIcon(this.getEffectiveRepeatMode());
    }

    /**
     * Leaves the time view visible after blinking ends. It does nothing until the time view has
     * been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Negative rows are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * each item id carries the row index, which onContextItemSelected decodes. The ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneAction && this.hasPhoneRadio()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareContextAction) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio525843_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio525843.parentReachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsThenSet. If approval
     * is now granted, the pending action resumes at the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestPermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes each control by view id. Play hands the playlist to the service and starts its
     * current row with player type 0. Previous and next go to the service only while it plays this
     * playlist; otherwise they just move the local current row and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        // Without a playlist, row 0 is requested.
                        trackIndex = 0;
                    }
                    intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a toast
                // either way.
                if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                Playlist.RepeatMode repeatMode = null;
                String message = null;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (effectiveRepeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        message = this.getString(R.string.repeat_is_off);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = this.getString(R.string.repeating_all_songs);
                        break;

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        message = this.getString(R.string.repeating_current_song);
                        break;

                    default:
                        break;
                }
                if (repeatMode != null) {
                    this.setRepeatMode(repeatMode, message);
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index. Handled groups return
     * true. Ringtone-type actions first pass the write-settings check, then the storage permission
     * step.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // -1 is not a row index, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            case 1:
                if (!this.showRingtoneAction) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(1, itemId);
                    break;
                }
                this.requestWriteSettingsThenSet(1, itemId);
                break;

            // Groups 11 and 12 both download a downloadable, non-live item. Group 11 also wraps a
            // play Intent for that row in a PendingIntent and hands it to the cache as the
            // autoplay Intent. That Intent carries a second PendingIntent that reloads the
            // playlist file.
            case 11:
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (menuItem.getGroupId() == 11) {
                            final int requestCode = RequestCodes.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.privator.med_abdelmutalib.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX", Audio525843_PlaylistManager.getPrefsKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.privator.med_abdelmutalib.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio525843_PlaylistManager.createLoadIntent(this, "Audio525843_playlist.json");
                            playIntent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(audioItem.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                                break;
                            }
                            // Group 12 downloads without autoplay, directly through the bound
                            // service or by Intent.
                            final Intent downloadIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.privator.med_abdelmutalib.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                    }
                    break;
                }
                break;

            // Group 13 cancels a download. It needs the bound cache service and does nothing
            // without it.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem2 = this.playlist.getItem(itemId);
                    if (audioItem2 != null) {
                        this.audioCacheService.cancelDownload(audioItem2.uri);
                        break;
                    }
                    break;
                }
                break;

            // Pause (16) and stop (17) act only on the row the service is currently playing from
            // this playlist.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;

            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;

            // Group 18 seeks the playing row to 0 and resets its cached item size. For any other
            // row it only resets the size, and only with a bound cache service. The list is
            // redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Group 19 deletes the cached file, directly through the bound service or with a
            // DELETE Intent.
            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem5 = this.playlist.getItem(itemId);
                    if (audioItem5 != null) {
                        if (this.audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.privator.med_abdelmutalib.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.privator.med_abdelmutalib.extra.FROM_URI", audioItem5.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.audioCacheService.deleteItem(audioItem5.uri);
                    }
                }
                break;

            case 2:
                if (!this.showNotificationAction) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(2, itemId);
                    break;
                }
                this.requestWriteSettingsThenSet(2, itemId);
                break;

            case 3:
                if (!this.showAlarmAction) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.requestPermissionThenSet(3, itemId);
                    break;
                }
                this.requestWriteSettingsThenSet(3, itemId);
                break;

            // Group 6 stores the row's item and opens dialog 3; onPrepareDialog then starts the
            // metadata fetch for it.
            case 6:
                if (this.playlist != null) {
                    final AudioItem audioItem3 = this.playlist.getItem(itemId);
                    if (audioItem3 != null) {
                        this.pendingTrackInfoItem = audioItem3;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;

            // Group 4 shares the row's text through ACTION_SEND. It falls back to listening_to
            // with the app name when the text is empty.
            case 4:
                if (!this.showShareContextAction) {
                    break;
                }
                String text;
                if (this.playlist != null) {
                    final AudioItem audioItem4 = this.playlist.getItem(itemId);
                    if (audioItem4 != null) {
                        final String trackText = this.buildTrackText(audioItem4);
                        if (trackText.length() == 0) {
                            text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleId));
                        }
                        else {
                            text = trackText;
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                    break;
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Wires the controls and the list, restores dialog and title state from the bundle, then
     * obtains a playlist. When the manager is idle, an expandable track set is loaded from file,
     * and any other set is built straight from the resource arrays. While the manager is busy,
     * only the expandable flags and the refresh animation are set, and the playlist arrives later
     * through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio525843_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }

        // playTrackAt and updatePlaybackUi read playlistView without a null check, so it is set
        // here before either can run.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        if (this.fallbackTitleId == -1) {
            fallbackTitleId = AppInfo.getAppNameId(this);
        }

        boolean showingTrackInfo = false;
        // A pending track-info item counts as showing track info for the load below, so the
        // playlist file is requested with a maximum age of 0.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, not after recreation.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshAfterLoad = false;
        if (!Audio525843_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio525843_track_types, R.array.Audio525843_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillisecs;
                // With the info dialog shown or pending, the maximum age is 0; otherwise it is
                // 86,400,000 ms, one day.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillisecs = 0L;
                }
                else {
                    maxAgeMillisecs = 86400000L;
                }
                this.loadPlaylistFile(maxAgeMillisecs);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525843/playlist_13";
                final Playlist.PlaylistBuilder loaded = builder.addTracks(this, R.array.Audio525843_track_files, R.array.Audio525843_track_titles, R.array.Audio525843_track_descriptions, R.array.Audio525843_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getEffectiveShuffleMode();
                loaded.repeatMode = this.getEffectiveRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshPlaylistView();
            }
        }
        else {
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio525843_track_types, R.array.Audio525843_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio525843_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyControlColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may replace them later.
        this.applyControlColors(-1);
    }

    /**
     * Dialog 2 inflates the track info layout and keeps it in trackInfoView for onPrepareDialog;
     * closing it with OK or by cancelling clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the metadata fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio525843.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio525843.this.showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                final ProgressDialog progressDialog3 = new ProgressDialog(this);
                dialog = progressDialog3;
                progressDialog3.setMessage(this.getString(R.string.getting_track_info));
                progressDialog3.setIndeterminate(true);
                progressDialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio525843.this.metadataTask != null) {
                            Audio525843.this.metadataTask.cancel(true);
                            Audio525843.this.metadataTask = null;
                            Audio525843.this.pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // builds it again.
                            Audio525843.this.removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    /**
     * 2 is SHOW_AS_ACTION_ALWAYS for the share item. The refresh item is kept only when
     * needRefreshAction holds, and a deferred refresh animation starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenuAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running metadata fetch, clears the pending item, stops the blink timer and drops
     * the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle choices act but leave handled false, so the
     * superclass also sees them. The repeat choices act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String s = "";
                // A prepared service supplies its now-playing text plus a shareable URI. Otherwise
                // the current row's text is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        String withSpace = s;
                        if (s.length() > 0) {
                            withSpace = s + " ";
                        }
                        s = withSpace + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.buildTrackText(this.playlist.getCurrentItem());
                }
                String text;
                if (s.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.fallbackTitleId));
                }
                else {
                    text = s;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // The list scrolls to the current row; only without one does the toast say so.
                if (this.playlist != null && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, writes each trackInfo field into its row and hides the heading, line and text
     * of empty rows; the title falls back to track_has_no_title. For dialog 3, starts the metadata
     * fetch for pendingTrackInfoItem with a task chosen by item kind: live stream, asset file or
     * remote file.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // The scroll is restored only when a description is shown. It is posted so
                        // that it runs after the current pass.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio525843.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem != null) {
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // A live URI equal to lastBadHtml skips the network fetch and shows the item
                    // with empty info.
                    if (this.isNewHtml(pendingTrackInfoItem.uri)) {
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        // Live streams query ShoutcastMetadataTask with a listener bound to this
                        // item.
                        final ShoutcastMetadataTask.DownloadListener streamCallback = new Audio525843StreamInfoListener(this, pendingTrackInfoItem);
                        final ShoutcastMetadataTask shoutcastMetadataTask = new ShoutcastMetadataTask(streamCallback);
                        this.metadataTask = shoutcastMetadataTask;
                        shoutcastMetadataTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingTrackInfoItem, TrackInfo2.empty());
                    }
                }
                else {
                    // Non-live items read their tags: assets through the asset manager, and all
                    // others through RemoteMetadataTask, with both reporting to the same listener.
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final MetadataListener fileCallback = new Audio525843TagsListener(this, pendingTrackInfoItem);
                    if (pendingTrackInfoItem.isAsset()) {
                        final AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileCallback);
                        this.metadataTask = assetMetadataTask;
                        try {
                            final String uri = pendingTrackInfoItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            // Task and pending item are cleared before posting, so a later
                            // recreation does not start this fetch again.
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio525843ItemInfoRunnable(this, pendingTrackInfoItem));
                            }
                        }
                    }
                    else {
                        final RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(fileCallback);
                        this.metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[] { pendingTrackInfoItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no item the progress dialog goes and a toast says the track info could not be got.
                this.handler.post(new Audio525843TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the effective modes, reading the
     * preferences each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int checkedId;
                switch (this.getEffectiveRepeatMode()) {
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(checkedId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestPermissionThenSet. A grant (result 0) runs
     * setAsSound with type 1, 2 or 4 on the stored row. The pending state is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, expands again when the manager's status is EXPANDED, and reloads
     * the SAVED file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio525843_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state that onCreate reads back. The scroll offset is read from
     * the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless already bound or binding, registers each of the three local
     * receivers only when its field is null, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
            // 1 is BIND_AUTO_CREATE, so binding also creates the service when it is not running.
            this.bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.privator.med_abdelmutalib.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds, unregisters the receivers, drops view references and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio525843_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Nulling seekBar also ends the progress updater loop at its next run.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the background unchanged; the text colors are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarSwatchColor, final int textColor) {
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Copies service broadcasts into the controls, ignoring every one of them while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                intent.getIntExtra("com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking time display.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While the service is stopped, new now-playing text blanks the title unless
                    // it reads no_track. Null or empty text shows no_track.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.privator.med_abdelmutalib.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.privator.med_abdelmutalib.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entries of the activity's playlist. onPostExecute
     * redraws the list only when an entry changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525843 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Brings the cache states of the playlist's items in line with the files on disk and the player state.
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                final boolean cacheReadable = NetworkState.isCacheReadable();
                final boolean downloadAllowed = NetworkState.isCacheWritable();
                if (this.activity.audioService != null) {
                    final boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                final CacheItem item = this.activity.audioCacheService.getItem(uri);
                                // An offline entry whose file is unreadable or missing loses its
                                // offline flag.
                                if (item.offline) {
                                    if (!(cacheReadable && this.activity.cachedFileExists(item.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheReadable && this.activity.cachedFileExists(item.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = item.state;
                                // Queued downloads restart only when writing is allowed and the
                                // item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service; a service in any other state leaves it unchanged.
                            if (playingThis && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = this.activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = this.activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the offline and DOWNLOADED checks run.
                    final int count = this.activity.playlist.size();
                    for (int j = 0; j < count && !this.isCancelled(); j++) {
                        final AudioItem track = this.activity.playlist.getItem(j);
                        if (track != null) {
                            final String uri2 = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri2)) {
                                final CacheItem item2 = this.activity.audioCacheService.getItem(uri2);
                                if (item2.offline) {
                                    if (cacheReadable && this.activity.cachedFileExists(item2.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri2, false);
                                }
                                else {
                                    if (item2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheReadable && this.activity.cachedFileExists(item2.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri2, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService2 = this.activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the local one, takes
     * the effective modes, is synced to the service and shown. A failed load falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;
            if ("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is false when there is no service, or when the service holds a
                // list that does not match the one being replaced, so a service playing some other
                // list keeps it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = getEffectiveShuffleMode();
                final Playlist currentPlaylist = Audio525843_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = effectiveRepeatMode;
                    playlist.shuffleMode = effectiveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Saves the list, which now carries the effective modes.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                final Playlist.RepeatMode effectiveRepeatMode2 = getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode2 = getEffectiveShuffleMode();
                final Playlist currentPlaylist2 = Audio525843_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = effectiveRepeatMode2;
                    playlist.shuffleMode = effectiveShuffleMode2;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops after an expand result even when no playlist came
                // back.
                stopRefreshAnimation();
            }
            else if ("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.privator.med_abdelmutalib.Audio525843.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING stops the refresh animation; an unknown status name makes
                // valueOf throw.
                if (stringExtra != null && PlaylistStatus.valueOf(stringExtra) == PlaylistStatus.ERROR_EXPANDING) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
