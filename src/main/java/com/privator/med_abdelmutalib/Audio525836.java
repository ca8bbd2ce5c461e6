/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls that drive a bound AudioService through intents and direct calls. The playlist
 * is either built from resource arrays or obtained from Audio525836_PlaylistManager, which loads,
 * expands and saves it in the background and answers with local broadcasts. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters, so service and
 * broadcast work runs between those two calls. A per-row context menu offers metadata, sharing,
 * and setting a track as ringtone, notification or alarm sound after permission prompts.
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
 * Acts as its own click listener for the control buttons and as both PlaylistAdapter callbacks, so
 * item clicks arrive in onItemClick and context menus are built in onCreateItemContextMenu and
 * handled in onContextItemSelected. Its fields are shared by the service connection, the broadcast
 * receivers, the dialog callbacks and CacheSyncTask, which reads them from a background thread.
 */
public class Audio525836
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * A single helper is shared by every instance of this activity, and isParentReachable
     * delegates to it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Background color of the music control bar. It is taken from the toolbar swatch when
     * onToolbarSwatchReady receives a real color, meaning anything but -1.
     */
    private           int               toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and put back on recreation. It is also compared with the no_track string
     * to decide whether a new now-playing text or a blank may replace it.
     */
    private           String            statusText;

    /**
     * Service instance unwrapped from the binder in onServiceConnected. It is cleared only in
     * onDestroy, not on unbind, so between onStop and the next connection it still refers to the
     * previously connected service. The code tests it for null, directly or through
     * isPlaylistPlaying, before use.
     */
    private AudioService              audioService;
    private AudioServiceReceiver      audioServiceReceiver;
    /**
     * Set by cacheConnection. Where audioCacheService is null, several context menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean                   audioCacheBound;
    private AudioCacheService         audioCacheService;
    private SetRingtoneReceiver       setRingtoneReceiver;
    private PlaylistManagerReceiver   playlistManagerReceiver;
    private LocalBroadcastManager     broadcastManager;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, so its
     * result is not applied to the list after the activity stops.
     */
    private CacheSyncTask             cacheSyncTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset. It stays null until that dialog has been
     * created once.
     */
    private View                trackInfoView;
    /**
     * Vertical scroll offset of the description inside the track info dialog. It is saved while
     * the dialog is showing and reapplied after layout by onPrepareDialog, and showTrackInfo
     * resets it to 0 for a new track.
     */
    int          trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, and onSaveInstanceState and
     * onCreate carry them across recreation. onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata lookup is running or about to start. onContextItemSelected sets it
     * before showing dialog 3, onPrepareDialog reads it to start the lookup, and it is saved as a
     * parcelable. Finding it on recreation makes onCreate load the playlist with a max age of 0.
     */
    AudioItem             pendingTrackInfoItem;
    /**
     * Metadata lookup in flight, if any. onDestroy and the progress dialog's cancel listener
     * cancel it with interruption, and showTrackInfo clears it when results arrive.
     */
    CancellableTask       infoTask;
    /**
     * isNewTrackUrl refuses this uri as new, which makes onPrepareDialog show a stream item
     * without a network lookup. The field is volatile, so a write made on any thread is visible to
     * the main thread without locking, and it survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart reloads or
     * re-expands.
     */
    private     boolean             playlistExpandable;
    /**
     * When set and no autoPlayTrack is given, the first track plays once the service and the
     * playlist are both present. onServiceConnected and refreshPlaylistView clear it after acting
     * on it.
     */
    private     boolean             autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance, and reset in onPause.
     */
    private     boolean          retainingInstance;
    protected   RecyclerView        recyclerView;
    protected   LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu exists or when the
     * refresh item was removed. Its expanded action view serves as the busy indicator while the
     * playlist expands.
     */
    private MenuItem         refreshMenuItem;
    /**
     * Records that showRefreshAction ran before refreshMenuItem existed, so onCreateOptionsMenu
     * expands the action once the menu is built. The flag is saved across recreation.
     */
    private  boolean         progressOnRefresh;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it from whether the playlist
     * is expandable.
     */
    private  boolean         needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and its cancel
     * listener clear it, and it is saved so a recreated activity knows the dialog content is still
     * wanted.
     */
    boolean             showingTrackInfo;
    /**
     * Activity-side playlist. onServiceConnected swaps in the service's own instance when the two
     * match, and PlaylistManagerReceiver replaces it with each loaded or expanded playlist.
     */
    private  Playlist           playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private  CacheConnectionHolder pendingService;

    /**
     * Views are looked up lazily on first use. onStop drops seekBar and trackTitleView. playTrack
     * drops trackTitleView, so the next updatePlaybackUi rewrites the title with the service's
     * now-playing text.
     */
    private  SeekBar            seekBar;
    private  TextView           currentTimeView;
    private  TextView           totalTimeView;
    private  TextView           trackTitleView;
    private  ImageButton        playButton;
    private  ImageButton        pauseButton;
    /**
     * String resource of the app name, -1 until onCreate resolves it. Share messages fall back to
     * this name.
     */
    int                 appNameRes         = -1;
    /**
     * The ringtone kind (1 ringtone, 2 notification, 3 alarm) and the playlist index waiting on a
     * permission grant; -1 means nothing waits. They survive the rationale dialog, the system
     * settings screen and the permission prompt, and are reset when the flow ends either way.
     */
    private  int                pendingRequestType = -1;
    private int pendingRequestCode = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType   playerType         = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private         Toast    toast           = null;
    /**
     * Tint colors for enabled and disabled controls. applyToolbarTheme recomputes both, and the
     * shuffle and repeat indicators choose between them by mode.
     */
    private int      activeColor     = 0xDFFFFFFF;
    private int      inactiveColor   = 0xDFFFFFFF;
    /**
     * audioServiceBinding is set before bindService, so a second onStart does not bind again while
     * a connection is pending. onStop clears both flags after unbinding.
     */
    private boolean  audioServiceBound  = false;
    private boolean  audioServiceBinding= false;
    /**
     * Feature switches for the context menu entries and for keeping share as an always-visible
     * action.
     */
    private boolean  ringtoneEnabled    = true;
    private boolean  notificationEnabled= true;
    private boolean  alarmEnabled       = true;
    private boolean  shareEnabled       = true;
    private boolean  shareInActionBar   = true;
    /**
     * Phase of the blink. The next tick shows the current-time label when this is true and hides
     * it when false, then flips the value.
     */
    private boolean   statusVisible      = false;
    /**
     * Created with the activity, so posted runnables run on the main thread. Metadata callbacks
     * use it to reach the UI.
     */
    private final Handler  handler           = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private       int      lastRotation      = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played
     * once, by whichever of onServiceConnected or refreshPlaylistView first finds both the service
     * and the playlist present, and is then reset to -1.
     */
    private       int      autoPlayTrack     = -1;

    /**
     * Reconciles this screen with the service on each connection. It refreshes the controls,
     * adopts the service's playlist when it matches ours or hands ours over when the service has
     * none, then runs any pending auto-play and repaints the mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // The binder wraps a reference to the service. The result is tested for null below
            // before the playlist work, and updatePlaybackUi copes with null itself.
            audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            // If playback is already paused on this playlist, the blinking time label starts here,
            // since no Paused broadcast will arrive to start it.
            if( audioService != null && isPlaylistPlaying() &&
                audioService.getState() == AudioService.PlaybackState.Paused )
            {
                startStatusBlink();
            }

            if( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    // When the playlists match, the service's object is adopted, so index, mode
                    // and state changes made by either side are seen by both, and the adapter
                    // redraws from it. A non-empty service playlist that does not match is left
                    // alone, and the service keeps its own list.
                    if( playlist.matches( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        // startPosition and auto-resume are cleared before any play request this
                        // connection may issue.
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so ours becomes the service's
                    // list.
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }

                // An explicit auto-play index wins over autoPlayPending. Both are cleared here so
                // refreshPlaylistView does not play again. If playlist is still null, they wait
                // for refreshPlaylistView instead.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }

            // The indicators are repainted even without a playlist, using the stored or fallback
            // modes.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Only the bound flag drops here; audioService keeps its last value.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects "audio_cache.dat" first and only then
     * passes the activity's own cache file to mergeAndDeleteCache, keeping that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.selectCache( "audio_cache.dat" );
            audioCacheService.mergeAndDeleteCache( "Audio525836_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            audioCacheBound = false;
            pendingService = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer statusBlinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            if( currentTimeView != null )
            {
                if( statusVisible )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }

                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service once a second while a track plays. Each run copies the position into the
     * seek bar and the current-time label. It reposts itself only if the service still reports
     * playing, so pausing or stopping ends the loop. updatePlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position, and the label then reads 0:00.
                    if( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( TimeFormatter.format( seekPosition ) );
                    }
                    else
                    {
                        seekBar.setProgress( seekPosition );
                        setCurrentTimeText( "0:00" );
                    }

                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Identifies this screen to the analytics layer as an audio screen named by its activity
     * title.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio525836_activity_title );
    }

    /**
     * Parent activity classes are listed in the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * onCreate calls methods on R.id.recycler without a null check, so this layout must contain
     * that view.
     */
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Builds share text for one item: the title, then album, artist and year in brackets, joined
     * by commas and skipping empty parts, then the uri when the item is shareable. With title
     * "Song", no album, artist "Band" and year "1999", the inner text is "Song (Band, 1999)". An
     * item with no title shares its uri alone, and a null item gives empty inner text. The result
     * is always wrapped in the listening_to string.
     */
    private
    String buildTrackDescription( AudioItem item )
    {
        String format = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if( hasAlbum || hasArtist || hasYear )
                {
                    format = title + " (";
                    if( hasAlbum )
                    {
                        format += album;
                        if( hasArtist )
                        {
                            format += ", " + artist;
                        }

                        if( hasYear )
                        {
                            format += ", " + year;
                        }
                    }
                    else if( hasArtist )
                    {
                        format += artist;
                        if( hasYear )
                        {
                            format += ", " + year;
                        }
                    }
                    else if( hasYear )
                    {
                        format += year;
                    }

                    format += ")";
                }
                else
                {
                    format = title;
                }

                // A space separates the uri from the text before it, so "Song (Band, 1999)"
                // becomes that text, a space and the uri.
                if( item.isShareable() )
                {
                    if( format.length() > 0 )
                    {
                        format += " ";
                    }

                    format += item.uri;
                }
            }
            else
            {
                // Without a title only the uri is used, and shareability is not checked.
                String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                {
                    format = item.uri;
                }
            }
        }

        return getString( R.string.listening_to, format );
    }

    /**
     * Storage step of the set-as-ringtone flow, reached once system settings may be written.
     * Without storage permission it either explains first in a rationale dialog or asks directly.
     * The ringtone kind 1, 2 or 3 doubles as the permission request code, so
     * onRequestPermissionsResult can finish the job. With the permission already held, it sets the
     * sound at once and clears the pending pair.
     */
    private
    void requestRingtonePermission( int request, int i )
    {
        // These are stored first because the dialog and the permission result arrive later, in
        // other callbacks.
        pendingRequestType = request;
        pendingRequestCode = i;
        if( ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) )
            {
                showPermissionDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which ) { switch( which )
                    {
                        // Declining, or any button other than OK, abandons the request.
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // The request code is the stored kind, which equals the request
                            // argument stored above.
                            ActivityCompat.requestPermissions(
                                Audio525836.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestType
                            );
                            break;
                        }

                        default: {
                            pendingRequestType = -1;
                            pendingRequestCode = -1;
                            break;
                        }
                    }}},
                    new DialogInterface.OnCancelListener() { public void onCancel( DialogInterface dialog ) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1; }}
                );
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    request
                );
            }
        }
        else
        {
            // Kinds 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types.
            // Any other value does nothing.
            switch( request )
            {
                case 1:
                {
                    setAsRingtone( i, RingtoneManager.TYPE_RINGTONE );
                    break;
                }

                case 2:
                {
                    setAsRingtone( i, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }

                case 3:
                {
                    setAsRingtone( i, RingtoneManager.TYPE_ALARM );
                    break;
                }
            }

            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds. onRestart and a normal onCreate pass 24 × 60 × 60 × 1000 = 86,400,000, which
     * is one day. A recreated activity with track info open or pending passes 0. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private
    void loadPlaylist( long maxAge )
    {
        Intent intent = new Intent( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.action.LOAD",
            null, this, Audio525836_PlaylistManager.class );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525836_playlist.json" );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Final step of a metadata lookup, callable from any thread. The work is posted to the
     * main-thread handler, which closes progress dialog 3, fills the dialog fields and shows track
     * info dialog 2. Stream info that is present and is not the TrackInfo2.empty() object adds the
     * song title and a status block. Artist, album and year are blanked, so those sections stay
     * hidden.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo2 info )
    {
        // These are cleared before posting, so cancelling the progress dialog after this point
        // finds no task to cancel.
        infoTask = null;
        pendingTrackInfoItem = null;
        if( handler != null )
        {
            handler.post( new Runnable() { public void run() {
                removeDialog( 3 );
                String shoutcast;
                if( info != null && info != TrackInfo2.empty() )
                {
                    // Two separators leave a blank line between the item title and the stream's
                    // current song title.
                    String lineSeparator = System.getProperty( "line.separator" );

                    if( info.getSongTitle().length() > 0 )
                    {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Each stream figure goes on its own line: online or offline from status != 0,
                    // current and unique listeners, peak, maximum, and bitrate.
                    shoutcast = getString( info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline )
                        + lineSeparator + getString( R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners )
                        + lineSeparator + getString( R.string.metadata_peak_listeners, info.peakListeners )
                        + lineSeparator + getString( R.string.metadata_max_listeners, info.maxListeners )
                        + lineSeparator + getString( R.string.metadata_bitrate, info.bitrate );
                }
                else
                {
                    shoutcast = "";
                    trackInfoTitle = item.title;
                }

                trackInfoShoutcast = shoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( 2 );
                isNewTrackUrl( item.uri );
            }});
        }
    }

    // The three steps showTrackInfo takes inline, for the track-info callbacks: the finished
    // lookup is dropped, the pending item is cleared and the dialog opens scrolled to the top.
    void clearTrackInfo()
    {
        infoTask = null;
    }

    void prepareTrackInfoDialog()
    {
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the shuffle mode on both the activity and service playlists, shuffling each one when
     * the mode is SHUFFLE. It then repaints the indicator, stores the mode name under
     * "PLAYLIST_MODE" and shows the toast when one is given. Menu selections pass null and get no
     * toast; the shuffle button passes a message.
     */
    private
    void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toast )
    {
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only if its order differs from the freshly shuffled
            // local one, or if there is no local playlist.
            if( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (
                playlist != null ? !servicePlaylist.hasSameOrder( playlist ) : true
            ))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );
        SharedPreferences preferences = getPreferences2();
        if( preferences != null )
        {
            SharedPreferences.Editor edit = preferences.edit();
            if( edit != null )
            {
                edit.putString( "PLAYLIST_MODE", shuffleMode.name() );
                // commit writes to disk synchronously before returning.
                edit.commit();
            }
        }

        if( toast != null && toast.length() > 0 )
        {
            showToast( toast );
        }
    }

    /**
     * SHUFFLE only tints the current drawable with activeColor. SEQUENTIAL and any other mode
     * restore the plain shuffle icon tinted with inactiveColor.
     */
    private
    void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( shuffleButton != null )
        {
            int color;
            switch( shuffleMode )
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }

            shuffleButton.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Chooses the repeat icon and tint. OFF uses the plain icon and inactiveColor, and ONE_TRACK
     * uses the repeat-one icon. ONE_TRACK and ALL_TRACKS both end with activeColor from the filter
     * set after the switch.
     */
    private
    void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        ImageView repeatImage = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatImage != null )
        {
            int color;
            switch( repeatMode )
            {
                case OFF:
                {
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary
                    ));
                    color = activeColor;
                    break;
                }

                default:
                {
                    repeatImage.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatImage.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
                }
            }

            repeatImage.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than a write into
     * the service's playlist. The local playlist field is updated too, and the mode name is stored
     * under "REPEAT_MODE".
     */
    private
    void setRepeatMode( Playlist.RepeatMode repeatMode, String toast )
    {
        if( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }

        if( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator( repeatMode );
        SharedPreferences preferences = getPreferences2();
        if( preferences != null )
        {
            SharedPreferences.Editor e = preferences.edit();
            if( e != null )
            {
                e.putString( "REPEAT_MODE", repeatMode.name() );
                e.commit();
            }
        }

        if( toast != null && toast.length() > 0 )
        {
            showToast( toast );
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back presses and touches outside the dialog.
     */
    private
    void showPermissionDialog( String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener l )
    {
        new android.support.v7.app.AlertDialog.Builder( this )
            .setMessage( s )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( l )
            .create()
            .show();
    }

    /**
     * Shows pause only when playing is true and the service holds this screen's playlist, and
     * shows play in every other case. Playback of another list therefore still shows play here.
     */
    private
    void updatePlayPauseButtons( boolean playing )
    {
        boolean forPlaylist;
        if( playing && isPlaylistPlaying() )
        {
            forPlaylist = true;
        }
        else
        {
            forPlaylist = false;
        }

        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        
        if( playButton != null )
        {
            if( forPlaylist )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        
        if( pauseButton != null )
        {
            if( forPlaylist )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * True only when the cache service is connected, the name is non-empty, and a file exists at
     * the path the service gives for it. CacheSyncTask calls this from its worker thread.
     */
    private
    boolean cachedFileExists( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals lastBadHtml.
     */
    private
    boolean isNewTrackUrl( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Settings step of the set-as-ringtone flow, reached on Android 6 and later when the app may
     * not write system settings. After the rationale, OK opens the system write-settings screen
     * for this app with request code 50. onActivityResult resumes with the stored kind and index
     * once the right is granted.
     */
    private
    void requestWriteSettingsPermission( int request, int i )
    {
        pendingRequestType = request;
        pendingRequestCode = i;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() { public void onClick( DialogInterface dialog, int which )
                { switch( which )
                {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break; }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.privator.med_abdelmutalib" ) );
                        startActivityForResult( intent, 50 );
                        break; }

                    default: {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                        break; }
                }
            }},
            new DialogInterface.OnCancelListener() { public void onCancel( DialogInterface dialog ) {
                pendingRequestType = -1;
                pendingRequestCode = -1;
            }});
    }

    /**
     * Merges a freshly loaded playlist with what the service is playing, then hands it to the
     * service. If the service holds a playlist that is not equal to ours and does not match the
     * loaded one, it returns early and the service keeps its list. Otherwise the loaded list's
     * current index is pointed at the service's current item, its playback state is copied, and
     * setPlaylist is called. With no service playlist, the loaded one is handed over directly.
     */
    private
    void updatePlaylistFromService( Playlist loaded )
    {
        if( audioService != null && loaded != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.validate();
                if( !servicePlaylist.equals( (Object) playlist ) )
                {
                    if( !servicePlaylist.matches( loaded ) )
                    {
                        return;
                    }

                    // The service playlist's own index is kept only if it still points at the item
                    // the service reports as current. Otherwise the current item is looked up in
                    // the loaded list, first as an item and then by uri. For example, index 4 that
                    // points at the current item stays 4. An index of -1, with the current item's
                    // uri at position 2 in the loaded list, becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if( currentItem != null )
                        {
                            index = loaded.indexOf( currentItem );
                            if( index == -1 )
                            {
                                index = loaded.indexOfUri( currentItem.uri );
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An invalid result, such as -1 when the item is gone, leaves the loaded
                    // list's index unchanged.
                    if( loaded.isValidIndex( index ) )
                    {
                        loaded.setCurrentIndex( index );
                    }
                }

                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist( loaded );
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise it reuses the single toast.
     */
    private
    void showToast( String msg )
    {
        if( msg != null && msg.length() > 0 )
        {
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if( toast != null )
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors from the toolbar. primaryColor -1 means none was given, so the
     * toolbar_theme attribute's primary text color is used; activeColor is left unchanged if the
     * theme has no such attribute. inactiveColor is the theme's secondary text color for that
     * active color, or equals activeColor without a theme. Buttons and times take activeColor.
     * Both mode indicators start with inactiveColor until their update methods next tint them by
     * mode.
     */
    private
    void applyToolbarTheme( int primaryColor )
    {
        if( primaryColor == -1 )
        {
            int themeRes = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
            if( themeRes != 0 )
            {
                primaryColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.createThemedContext( this, themeRes ) );
                activeColor = primaryColor;
            }
        }
        else
        {
            activeColor = primaryColor;
        }
        
        inactiveColor = activeColor;
        
        int toolbarTheme = ThemeUtils.resolveResourceId( this, R.attr.toolbar_theme );
        if( toolbarTheme != 0 )
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.createThemedContext( this, toolbarTheme ), activeColor );
        }

        ImageView playButton = (ImageView) findViewById( R.id.play );
        if( playButton != null )
        {
            playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if( pauseButton != null )
        {
            pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if( trackTitle != null )
        {
            trackTitle.setTextColor( activeColor );
        }
        
        TextView timeCurrent = (TextView) findViewById( R.id.time_current );
        if( timeCurrent != null )
        {
            timeCurrent.setTextColor( activeColor );
        }
        
        ImageView prevButton = (ImageView) findViewById( R.id.prev );
        if( prevButton != null )
        {
            prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView nextButton = (ImageView) findViewById( R.id.next );
        if( nextButton != null )
        {
            nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        
        TextView timeTotal = (TextView) findViewById( R.id.time_total );
        if( timeTotal != null )
        {
            timeTotal.setTextColor( activeColor );
        }
    }

    /**
     * Called with swatch colors, where -1 means the swatch lacks that color. The primary color
     * paints the control bar. The dark primary color, or the theme fallback when it is -1, tints
     * the controls.
     */
    @Override
    protected
    void onToolbarSwatchReady( int primaryColor, int darkPrimaryColor )
    {
        if( primaryColor != -1 )
        {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }

       applyToolbarTheme( darkPrimaryColor );
    }

    /**
     * Hands the chosen item to SetRingtoneService with the playlist folder and the RingtoneManager
     * type. It first checks, in order, that external storage is mounted, a playlist exists, the
     * index is valid, the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony. Each failed check ends in a long toast.
     */
    private
    void setAsRingtone( int i, int type )
    {
        if( isExternalStorageMounted() )
        {
            if( playlist != null )
            {
                AudioItem audioItem = null;
                if( playlist.isValidIndex( i ) )
                {
                    audioItem = playlist.getItem( i );
                }

                if( audioItem != null )
                {
                    if( audioItem.type.isLiveStream() )
                    {
                        Toast.makeText(
                            this,
                            getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else
                    {
                        if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                        {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                        else
                        {
                            Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.privator.med_abdelmutalib.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( intent );
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText(
                this,
                getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Looks the label up once and caches it. A missing label makes the call do nothing.
     */
    private
    void setTotalTimeText( String s )
    {
        if( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }

        if( totalTimeView != null )
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Starts playback of track i. It marks the track current in the local playlist, gives the
     * playlist to the service and sends the play action with the index. Nothing happens unless the
     * adapter has an item at i and a service instance exists. The intent is started before
     * binding, so the service keeps running after this screen unbinds. When already bound, the
     * controls refresh at once; otherwise onServiceConnected refreshes them.
     */
    private
    void playTrack( int i )
    {
        if( playlist != null )
        {
            playlist.setCurrentIndex( i );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, not from the playlist, so an adapter that is not yet
        // set up means no playback.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( i ) : null;
        if( audioItem != null )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                audioService.setAutoResume( false );

                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                serviceIntent.putExtra( "com.privator.med_abdelmutalib.extra.TRACK_INDEX", i );
                startService( serviceIntent );
                trackTitleView = null;
                if( !audioServiceBound )
                {
                    audioServiceBinding = true;
                    bindService( serviceIntent, serviceConnection, BIND_AUTO_CREATE );
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Looks the label up once and caches it. A missing label makes the call do nothing.
     */
    private
    void setCurrentTimeText( String s )
    {
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }

        if( currentTimeView != null )
        {
            currentTimeView.setText( s );
        }
    }

    /**
     * Evaluates to "audio_event"; the callers drop the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; the callers here pass only the three ringtone, notification and
     * alarm types.
     */
    private
    String getRingtoneTypeName( int type )
    {
        int nameResId;
        switch( type )
        {
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
                break; }

            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
                break; }

            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
                break; }

            default: throw new IllegalArgumentException(
                "Invalid type: " + String.valueOf( type ) );
        }

        return getString( nameResId );
    }

    /**
     * statusText is updated before the view lookup, so the title survives in saved state even when
     * the view is missing.
     */
    private
    void setTrackTitle( String s )
    {
        statusText = s;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }

        if( trackTitleView != null )
        {
            trackTitleView.setText( s );
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and to save
     * it to the JSON file afterwards. The empty playlist registered with the manager carries the
     * current shuffle and repeat modes. Its id ends up as the activity class name, because the
     * second assignment replaces the first. The refresh action shows busy until PLAYLIST_EXPANDED
     * or an expand error arrives.
     */
    private
    void expandPlaylist()
    {
        Intent intent = new Intent( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio525836_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
        playlistBuilder.id = "Audio525836/playlist_8";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio525836_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio525836_track_files );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio525836_track_titles );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio525836_track_descriptions );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio525836_track_types );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME", "Audio525836_playlist.json" );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        showRefreshAction();
    }

    /**
     * Shared preferences with a fixed file name, used for shuffle and repeat. They are separate
     * from the activity-specific getPreferences file that holds the list position.
     */
    private
    SharedPreferences getPreferences2()
    {
        return getSharedPreferences( "com.privator.med_abdelmutalib.AudioActivity", 0 );
    }

    /**
     * The stored mode comes first. Because getStoredRepeatMode supplies OFF when nothing is
     * stored, the playlist, service and OFF fallbacks apply only if the preferences object is
     * null. A stored string that is not a RepeatMode name makes valueOf throw
     * IllegalArgumentException.
     */
    private
    Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getStoredRepeatMode();
        if( repeatMode == null )
        {
            if( playlist != null )
            {
                repeatMode = playlist.repeatMode;
            }
            else if( audioService != null )
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Uses the same order as getRepeatMode: the stored mode, then the playlist, the service and
     * SEQUENTIAL. The stored default of SEQUENTIAL means the fallbacks apply only without a
     * preferences object.
     */
    private
    Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
        if( shuffleMode == null )
        {
            if( playlist != null )
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private
    Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences preferences = getPreferences2();
        return preferences != null ?
            Playlist.RepeatMode.valueOf( preferences.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) ) : null;
    }

    private
    Playlist.ShuffleMode getStoredShuffleMode()
    {
        SharedPreferences preferences = getPreferences2();
        return preferences != null ?
            Playlist.ShuffleMode.valueOf( preferences.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) ) : null;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Builds the screen: inflates the control bar, wires listeners, restores saved dialog and
     * title state, reads the auto-play index, obtains the playlist and applies the theme. When the
     * playlist manager is idle, an expandable playlist is loaded through it and a fixed one is
     * built from resources right away. While the manager is busy, the result arrives later by
     * broadcast.
     */
    @Override
    public
    void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio525836_activity_title );

        // The control bar lives in a ViewStub. With inflatedId set to -1 (View.NO_ID), the
        // inflated view keeps its own id from the music_controls layout.
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( -1 );
            View inflated = stub.inflate();
            if( inflated == null )
            {
                stub.setVisibility( View.GONE );
            }
        }

        // Each control button is wired to onClick, and a missing view is skipped.
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        ImageButton button = null;
        button = (ImageButton) findViewById( R.id.prev );
        if( button != null ) {
            button.setOnClickListener( this ); }
        
        button = (ImageButton) findViewById( R.id.next );
        if( button != null ) {
            button.setOnClickListener( this ); }
        
        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if( button != null ) {
            button.setOnClickListener( this ); }
        
        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if( button != null ) {
            button.setOnClickListener( this ); }
        
        // The recycler is used without a null check here and in many later methods.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( appNameRes == -1 )
        {
            appNameRes = AppInfo.getAppNameId( this );
        }

        boolean showCurrentTrack = false;
        // The saved keys must match onSaveInstanceState. A pending metadata item means a lookup
        // was cut short, which forces a fresh playlist load below.
        if( savedInstanceState != null )
        {
            Bundle bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = bundle.getString( "LastBad7Html" );
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );
            if( pendingTrackInfoItem != null )
            { showCurrentTrack = true; }

            trackInfoTitle = bundle.getString( "TrackInfoTitle" );
            trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
            trackInfoArtist = bundle.getString( "TrackInfoArtist" );
            trackInfoYear = bundle.getString( "TrackInfoYear" );
            trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
            trackInfoDescription = bundle.getString( "TrackInfoDescription" );
            trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );
            statusText = bundle.getString( "StatusText" );
            if( statusText != null )
            {
               setTrackTitle( statusText );
            }

            progressOnRefresh = bundle.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = bundle.getBoolean( "NeedRefreshAction" );
            playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        if( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, a broadcast will deliver the playlist.
        // Otherwise an expandable playlist starts loading, or a fixed one is built now.
        if( !Audio525836_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio525836_track_types,
                R.array.Audio525836_track_files
            );
            if( playlistExpandable )
            {
                needRefreshAction = true;
                // The max age is one day (86,400,000 ms) normally, and 0 when the saved state
                // shows the track info dialog open or a lookup pending.
                loadPlaylist( !showingTrackInfo && !showCurrentTrack ? 24L * 60L * 60L * 1000L : 0L );
            }
            else
            {
                // A fixed playlist is built from the four parallel resource arrays, given the
                // current modes and owner class, and shown at once; no manager broadcast follows.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder( this );
                playlistBuilder.id = "Audio525836/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(
                    this,
                    R.array.Audio525836_track_files,
                    R.array.Audio525836_track_titles,
                    R.array.Audio525836_track_descriptions,
                    R.array.Audio525836_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if( savedInstanceState == null )
            {
                // Only a fresh start recomputes expandability; after recreation the restored flags
                // are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio525836_track_types,
                    R.array.Audio525836_track_files
                );
            }

            if( Audio525836_PlaylistManager.isExpanding( this ) )
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ( (WindowManager) getSystemService(WINDOW_SERVICE) ).getDefaultDisplay();
        if( display != null )
        {
            lastRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until a swatch arrives.
        applyToolbarTheme( -1 );
    }

    /**
     * Cancels any metadata lookup with interruption, stops the blinker, and drops the service
     * reference before the base class tears down.
     */
    @Override
    public
    void onDestroy()
    {
        if( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }

        pendingTrackInfoItem = null;
        statusBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public
    void onResume()
    {
        super.onResume();
    }

    /**
     * Pairs with onStop. It binds the service unless bound or binding, registers the three local
     * receivers unless they are already registered, and refreshes the controls. Binding without
     * starting lets BIND_AUTO_CREATE create the service. The service then runs while a client is
     * bound, or after playTrack or the play button has started it.
     */
    @Override
    public
    void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType( this );

        if( !audioServiceBound && !audioServiceBinding )
        {
            audioServiceBinding = true;

            Intent serviceIntent = new Intent( "com.privator.med_abdelmutalib.audio.action.START", null, this, AudioService.class );
            // 0 is passed as the player type here, as in the play-button and download-and-play
            // intents, regardless of the playerType field.
            serviceIntent.putExtra( "com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, serviceConnection, BIND_AUTO_CREATE );
        }

        if( audioServiceReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.privator.med_abdelmutalib.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                // Local broadcasts stay inside this process, and LocalBroadcastManager delivers
                // them on the main thread.
                broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
            }
        }

        if( setRingtoneReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
            }
        }

        if( playlistManagerReceiver == null )
        {
            IntentFilter intentFilter = new IntentFilter( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
            }
        }

        // audioService may still hold the service from before the last onStop, so this paints that
        // service's state until the new connection arrives.
        updatePlaybackUi();
    }

    /**
     * Saves the scroll position and playback details each time the screen leaves the foreground.
     */
    @Override
    public
    void onPause() {
        super.onPause();
    
        saveListPosition();
        retainingInstance = false; }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache task, unbinds, unregisters the receivers, forgets cached
     * views and stops the refresh indicator.
     */
    @Override
    public
    void onStop()
    {
        super.onStop();
        if( playlistExpandable )
        {
            if( !Audio525836_PlaylistManager.isSavingOrExpanding( this ) )
            {
                // savePlaylist hands the current playlist to the manager's static slot before
                // starting the save.
                savePlaylist();
            }
        }

        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if( audioServiceBound )
        {
            unbindService( serviceConnection );
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Refreshes a reused dialog each time it is shown. Dialog 2 copies the track info fields into
     * their sections. Dialog 3, the progress dialog, starts the metadata lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected
    void onPrepareDialog( int id, Dialog d )
    {
        super.onPrepareDialog( id, d );

        switch( id )
        {
            case 2:
            {
                // Each of the five sections below follows the same rule. Heading, divider and text
                // are visible together when the text is non-empty, and all gone otherwise.
                if( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if( titleView != null )
                    {
                        // An empty or missing title falls back to the track_has_no_title string.
                        titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }

                    TextView tv;
                    View heading = trackInfoView.findViewById( R.id.artist_heading );
                    View line = trackInfoView.findViewById( R.id.artist_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE ); }

                        if( line != null ) {
                            line.setVisibility( View.VISIBLE ); }

                        if( tv != null )
                        {
                            tv.setText( trackInfoArtist );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE ); }

                        if( line != null ) {
                            line.setVisibility( View.GONE ); }

                        if( tv != null ) {
                            tv.setVisibility( View.GONE ); }
                    }

                    heading = trackInfoView.findViewById( R.id.album_heading );
                    line = trackInfoView.findViewById( R.id.album_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE ); }

                        if( line != null ) {
                            line.setVisibility( View.VISIBLE ); }

                        if( tv != null )
                        {
                            tv.setText( trackInfoAlbum );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE ); }

                        if( line != null ) {
                            line.setVisibility( View.GONE ); }

                        if( tv != null ) {
                            tv.setVisibility( View.GONE ); }
                    }

                    heading = trackInfoView.findViewById( R.id.year_heading );
                    line = trackInfoView.findViewById( R.id.year_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE ); }

                        if( line != null ) {
                            line.setVisibility( View.VISIBLE ); }

                        if( tv != null )
                        {
                            tv.setText( trackInfoYear );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE ); }

                        if( line != null ) {
                            line.setVisibility( View.GONE ); }

                        if( tv != null ) {
                            tv.setVisibility( View.GONE ); }
                    }

                    heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                    line = trackInfoView.findViewById( R.id.shoutcast_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE ); }

                        if( line != null ) {
                            line.setVisibility( View.VISIBLE ); }

                        if( tv != null )
                        {
                            tv.setText( trackInfoShoutcast );
                            tv.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE ); }

                        if( line != null ) {
                            line.setVisibility( View.GONE ); }

                        if( tv != null ) {
                            tv.setVisibility( View.GONE ); }
                    }

                    heading = trackInfoView.findViewById( R.id.description_heading );
                    line = trackInfoView.findViewById( R.id.description_line );
                    tv = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.VISIBLE ); }

                        if( line != null ) {
                            line.setVisibility( View.VISIBLE ); }

                        if( tv != null )
                        {
                            tv.setText( trackInfoDescription );
                            tv.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if( scrollView != null )
                            {
                                // The scroll is posted so the saved offset applies after layout,
                                // when the content height is known.
                                scrollView.post( new Runnable() { public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }});
                            }
                        }
                    }
                    else
                    {
                        if( heading != null ) {
                            heading.setVisibility( View.GONE ); }

                        if( line != null ) {
                            line.setVisibility( View.GONE ); }

                        if( tv != null ) {
                            tv.setVisibility( View.GONE ); }
                    }
                }

                break;
            }

            case 3:
            {
                final AudioItem item = pendingTrackInfoItem;
                if( item != null )
                {
                    // Live streams are queried over the network unless the uri equals lastBadHtml.
                    // In that case the dialog opens at once with empty stream info.
                    if( item.type.isLiveStream() )
                    {
                        if( isNewTrackUrl( item.uri ) )
                        {
                            pendingTrackInfoItem = item;
                            Audio525836StreamInfoListener task = new Audio525836StreamInfoListener( this, item );
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask( task );
                            infoTask = shoutcastTask;
                            shoutcastTask.execute( new String[] { item.uri } );
                        }
                        else
                        {
                            showTrackInfo( item, TrackInfo2.empty() );
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;
                        Audio525836TagsListener task = new Audio525836TagsListener( this, item );
                        // Non-stream items read tags from a bundled asset, opened as a file
                        // descriptor, or from the remote uri; Audio525836TagsListener receives the
                        // result.
                        if( item.isAsset() )
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask( task );
                            infoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                                if( playlist != null && playlist.folder != null && !"".equals( playlist.folder ) )
                                {
                                    path = playlist.folder + "/" + path;
                                }

                                assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                            }
                            catch( IOException ev )
                            {
                                // A missing asset clears the lookup state and posts the fallback
                                // runnable for the item.
                                ev.printStackTrace();
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                if( handler != null )
                                {
                                    handler.post( new Audio525836ItemInfoRunnable( this, item ) );
                                }
                            }
                        }
                        else
                        {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask( task );
                            infoTask = remoteTask;
                            remoteTask.execute( new String[] { item.uri } );
                        }
                    }
                }
                else
                {
                    // With no pending item, the error runnable is posted instead.
                    if( handler != null )
                    {
                        handler.post( new Audio525836TrackInfoErrorRunnable(this) );
                    }
                }

                break;
            }
        }
    }

    /**
     * Checks the radio entries matching the current modes each time the menu opens. An unknown
     * repeat mode falls through to the OFF entry.
     */
    @Override
    public
    boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem menuItem = menu.findItem( R.id.shuffle_mode );
        if( menuItem != null )
        {
            SubMenu shuffleMode = menuItem.getSubMenu();
            if( shuffleMode != null )
            {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMenuItem = shuffleMode.findItem( itemId );
                if( shuffleMenuItem != null )
                {
                    shuffleMenuItem.setChecked( true );
                }
            }
        }

        menuItem = menu.findItem( R.id.repeat_mode );
        if( menuItem != null )
        {
            SubMenu repeatMode = menuItem.getSubMenu();
            if( repeatMode != null )
            {
                int itemId;
                switch( getRepeatMode() )
                {
                    default:
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem repeatMenuItem = repeatMode.findItem( itemId );
                if( repeatMenuItem != null )
                {
                    repeatMenuItem.setChecked( true );
                }
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Only expandable playlists refresh on return. A stored EXPANDED status re-expands from
     * resources, SAVED reloads the file with a one-day max age, and any other status leaves the
     * list alone.
     */
    @Override
    protected
    void onRestart()
    {
        super.onRestart();
        if( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio525836_PlaylistManager.getStoredStatus( this );
            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 24L * 60L * 60L * 1000L );
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back. The pending item is written only when present. The
     * description scroll is captured only while the track info dialog is showing; otherwise no
     * scroll key is written and onCreate restores 0.
     */
    @Override
    public
    void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        
        if( pendingTrackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", pendingTrackInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressOnRefresh );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected
    void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Flags that the activity is being kept across a configuration change; the base class still
     * supplies the object.
     */
    @Override
    public
    Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected
    void onUserLeaveHint()
    {
    }

    /**
     * Finishes the storage-permission step. Request codes 1, 2 and 3 are the ringtone kinds set by
     * requestRingtonePermission, and pendingRequestCode holds the playlist index. A denial shows
     * nothing. The pending pair is cleared in every case, including codes passed to the
     * superclass.
     */
    @Override
    public
    void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch( requestCode )
        {
            case 1:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingRequestCode, RingtoneManager.TYPE_RINGTONE );
                }

                break;
            }

            case 2:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION );
                }

                break;
            }

            case 3:
            {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setAsRingtone( pendingRequestCode, RingtoneManager.TYPE_ALARM );
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break; }
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Inflates the audio menu. Share is forced into the action bar with its icon when
     * shareInActionBar is set, and removed otherwise. The refresh item is kept only when
     * needRefreshAction is set, and a busy state requested before the menu existed is applied now.
     */
    @Override
    public
    boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.audio_list_options_menu, menu );
        if (shareInActionBar) {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null ) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp ); } } }
        else
        {
            menu.removeItem( R.id.share );
        }

        if( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if( progressOnRefresh )
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    /**
     * Returns true for actions handled here. Unhandled ones, including the shuffle entries, also
     * reach the superclass.
     */
    @Override
    public
    boolean onOptionsItemSelected( MenuItem menuItem )
    {
        boolean handled = true;
        switch( menuItem.getItemId() )
        {
            // Saving the scroll position first lets restoreListPosition return to it after the
            // expanded list arrives.
            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track:
            {
                // The list scrolls to the current row; only without one does the toast say so.
                if( playlist != null && playlist.isValidIndex( playlist.getCurrentIndex() ) )
                {
                    layoutManager.scrollToPositionWithOffset( playlist.getCurrentIndex(), 0 );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                break;
            }

            // The repeat entries need a playlist; without one they report unhandled and the
            // superclass is asked.
            case R.id.repeat_mode_all:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null ); }
                else
                {
                    handled = false; }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null ); }
                else
                {
                    handled = false; }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null ); }
                else
                {
                    handled = false; }
                break;
            }

            // The shuffle entries report unhandled even after changing the mode, so
            // super.onOptionsItemSelected also sees them.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break; }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break; }

            // Sharing prefers the service's now-playing text when a track is prepared, unless that
            // text equals no_track, and appends the uri of a shareable current item. Without a
            // prepared service it describes the playlist's current item. An empty result falls
            // back to the app name.
            case R.id.share:
            {
                String message = "";
                if( audioService != null && audioService.isPrepared() )
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if( nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals( getString( R.string.no_track ) ) )
                    {
                        message = getString( R.string.listening_to, nowPlaying );
                    }
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if( audioItem != null && audioItem.isShareable() )
                    {
                        if( message.length() > 0 ) {
                            message += " "; }
                        message += audioItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    message = buildTrackDescription( playlist.getCurrentItem() );
                }
                
                if( message.length() == 0 )
                {
                    message = getString( R.string.listening_to, AppInfo.getAppName(
                        this, appNameRes ) );
                }

                Intent shareIntent = new Intent( Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( shareIntent );
                break;
            }

            // Stop goes through the service's stop-action intent.
            case R.id.stop:
            {
                if( audioService != null )
                {
                    startService( new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }

                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected( menuItem );
    }

    @Override
    public
    void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Creates dialog 3, an indeterminate progress dialog whose cancel stops the running lookup,
     * and dialog 2, the track info alert built around a freshly inflated trackInfoView. Other ids
     * go to the superclass. A dialog is created once and then refilled by onPrepareDialog;
     * removeDialog(3) forces a new progress dialog next time.
     */
    @Override
    protected Dialog onCreateDialog( int i )
    {
        Dialog dialog = null;
        switch( i )
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dialog ) {
                        // Only a running task is cancelled. If results already arrived,
                        // showTrackInfo has cleared infoTask and closes the dialog itself.
                        if( infoTask != null )
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                });
                break;
            }

            case 2:
            {
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick( DialogInterface d, int a ) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        public void onCancel( DialogInterface d ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            default: {
                dialog = super.onCreateDialog( i );
                break;
            }
        }

        return dialog;
    }

    @Override
    public
    void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control taps. Play hands the playlist to the service and starts it at the current
     * index, or 0 without a playlist. Previous and next go through the service while it holds this
     * playlist; otherwise they move the local index and redraw. Shuffle toggles between SEQUENTIAL
     * and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
     * toast.
     */
    @Override
    public
    void onClick( View view )
    {
        if( view == null )
        {
            return;
        }

        int id = view.getId();
        if( id == R.id.play )
        {
            if( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                serviceIntent.putExtra( "com.privator.med_abdelmutalib.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );
                serviceIntent.putExtra( "com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0 );
                startService( serviceIntent );
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if( id == R.id.pause )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
            }
        }
        else if( id == R.id.stop )
        {
            if( audioService != null )
            {
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
        }
        else if( id == R.id.prev )
        {
            // isPlaylistPlaying also guarantees that audioService is not null for the call below.
            if( isPlaylistPlaying() )
            {
                startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
            }
            else if( playlist != null )
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if( id == R.id.next )
        {
            if( isPlaylistPlaying() )
            {
                startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
            }
            else if( playlist != null )
            {
                playlist.next( Playlist.AdvanceReason.MANUAL );
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else if( id == R.id.indicator_shuffle )
        {
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if( id == R.id.indicator_repeat )
        {
            switch( getRepeatMode() )
            {
                case OFF:
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                }

                default:
                {
                    break;
                }
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, meaning it can be read and written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ); }

    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports none,
     * which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; }

    /**
     * Android versions before 6 have no runtime grant for this, so writing settings counts as
     * allowed there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite( this ); }

    /**
     * Expands the refresh action view as a busy indicator. If the menu does not exist yet, it
     * records the request in progressOnRefresh for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressOnRefresh = false;
        }
        else
        {
            progressOnRefresh = true;
        }
    }

    /**
     * Collapses the busy indicator if the menu exists, and always clears the recorded request.
     */
    private void hideRefreshAction() {
        if( refreshMenuItem != null )
        { android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem ); }
        progressOnRefresh = false; }

    /**
     * Repaints the control bar from the service. When the service holds this playlist, the seek
     * bar is enabled. Once the track is prepared, the seek bar gets the duration as its maximum,
     * the position is shown in it and both time labels, and the polling loop starts. Otherwise
     * everything shows the stopped state with no_track as the title. The seek bar is looked up
     * again on every call because onStop drops it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if( seekBar != null )
        {
            if( audioService != null && isPlaylistPlaying() )
            {
                seekBar.setEnabled( true );
                if( audioService.isPrepared() )
                {
                    seekBar.setMax( audioService.getDuration() );
                    // The title is overwritten only when no title view is cached, no title is
                    // known, or the title reads no_track, so a title already shown survives
                    // repaints.
                    if( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    String formatted;
                    int seekPosition = audioService.getPosition();
                    if( seekPosition != -1 )
                    {
                        seekBar.setProgress( seekPosition );
                        formatted = TimeFormatter.format( seekPosition );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        formatted = "0:00";
                    }

                    setCurrentTimeText( formatted );
                    seekPosition = audioService.getDuration();
                    if( seekPosition != -1 )
                    {
                        formatted = TimeFormatter.format( seekPosition );
                    }
                    else
                    {
                        formatted = "0:00";
                    }

                    setTotalTimeText( formatted );
                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A user drag updates the label at once and seeks the service only while the
                // service still holds this playlist. Progress changes not made by the user are
                // ignored.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged( SeekBar seekBar, int changed, boolean fromUser )
                    {
                        if( fromUser && audioService != null )
                        {
                            if( isPlaylistPlaying() )
                            {
                                audioService.seekTo( changed );
                            }

                            setCurrentTimeText( TimeFormatter.format( changed ) );
                        }
                    }

                    public void onStartTrackingTouch( SeekBar seekbar ) {}
                    public void onStopTrackingTouch( SeekBar seekbar ) {}
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                showStatusText();
                // The rows are redrawn to reflect the stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    private void savePlaylist() {
        Intent intent = new Intent( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.action.SAVE",
            null, this, Audio525836_PlaylistManager.class );
        intent.putExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.FILENAME",
            "Audio525836_playlist.json" );
        Audio525836_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent ); }

    /**
     * True whenever the service holds a playlist matching ours, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.matches( audioService.getPlaylist() ); }

    private void startStatusBlink() {
        if( statusBlinker != null )
        { statusBlinker.start(); } }

    /**
     * Stops the blink and leaves the time label visible. It does nothing until the label has been
     * looked up.
     */
    private void showStatusText() {
        if( statusBlinker != null && currentTimeView != null )
        { statusBlinker.stop(); currentTimeView.setVisibility( View.VISIBLE ); } }

    /**
     * Mirrors service broadcasts into the controls, but only while the service holds this screen's
     * playlist, so playback of another list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            if( !isPlaylistPlaying() )
            {
                return;
            }

            if( "com.privator.med_abdelmutalib.broadcast.STATE_CHANGED".equals( action ) )
            {
                String state  = intent.getStringExtra( "com.privator.med_abdelmutalib.extra.STATE" );
                intent.getIntExtra( "com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0 );

                // The state extra is the name of an AudioService.PlaybackState constant. Preparing
                // shows the new title, a pause button and 0:00. Stopped resets to 0:00 and blanks
                // a real title. Playing repaints everything, and Paused shows play and blinks the
                // time.
                switch( AudioService.PlaybackState.valueOf( state ) )
                {
                    case Preparing:
                    {
                        if( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }

                        updatePlayPauseButtons( true );
                        showStatusText();
                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        break;
                    }

                    case Stopped:
                    {
                        if( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if( seekBar != null )
                        {
                            seekBar.setProgress( 0 );
                        }

                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        showStatusText();
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        { setTrackTitle( "" ); }
                        break;
                    }

                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons( true );
                        showStatusText();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons( false );
                        startStatusBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates are ignored until updatePlaybackUi has looked up the seek bar.
                if( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.privator.med_abdelmutalib.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTimeText( TimeFormatter.format(seekPosition));
                }
            }
            else if( "com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String text = intent.getStringExtra( "com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT" );
                // Empty text becomes no_track. While the service is stopped, a new text is
                // replaced by a blank if a real title is already shown, matching the Stopped case
                // above.
                if( text == null || text.length() == 0 )
                {
                    text = getString( R.string.no_track );
                }
                else if( audioService != null )
                {
                    if( audioService.getState() == AudioService.PlaybackState.Stopped )
                    {
                        if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle( text );
            }
            else if( !"com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED".equals( action ) &&
                "com.privator.med_abdelmutalib.broadcast.ERROR".equals( action ) )
            {
                // Of the remaining actions, only ERROR reaches this branch, and its message, when
                // present, replaces the title.
                String error = intent.getStringExtra( "com.privator.med_abdelmutalib.extra.ERROR_MESSAGE" );
                if( error != null )
                {
                    setTrackTitle( error );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( !"com.privator.med_abdelmutalib.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                "com.privator.med_abdelmutalib.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, whether to hand the new list to
     * the service is decided before playlist is replaced: yes when the service exists and either
     * has no list or has one matching the old local list. The new list takes the user's stored
     * modes over those in the file, is merged with the service's position and shown, and for
     * LOADED is saved back. NOT_LOADED falls back to expanding from resources.
     */
    public
    class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public
        void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            boolean forPlaylist;
            if( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                forPlaylist = true;
                if( audioService == null || ( audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches( playlist ) ) )
                { forPlaylist = false; }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio525836_PlaylistManager.getCurrentPlaylist();
                if( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    savePlaylist();

                    if( forPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // A service paused on this list restarts the blinking time, as after a fresh
                    // connection.
                    if( audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startStatusBlink();
                    }
                }
            }
            else if( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                expandPlaylist();
            }
            else if( "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                forPlaylist = true;
                if( audioService == null || ( audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches( playlist ) ) )
                { forPlaylist = false; }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio525836_PlaylistManager.getCurrentPlaylist();
                if( loaded != null )
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylistFromService( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    if( forPlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                
                // Expanding is finished either way, so the busy indicator is removed even when no
                // playlist was produced.
                hideRefreshAction();
            }
            else if( !"com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                "com.privator.med_abdelmutalib.Audio525836.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // Only an ERROR_EXPANDING status ends the busy indicator, and PLAYLIST_SAVED does
                // not reach this branch.
                String status = intent.getStringExtra( "com.privator.med_abdelmutalib.PlaylistManager.extra.STATUS" );
                if( status != null )
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the playlist. It creates the adapter on first use, passing the activity three times,
     * or gives the existing adapter the new list. It then restores the scroll position and runs a
     * pending auto-play. Auto-play happens only when the service is stopped, or paused on a
     * different playlist. Because && binds tighter, the test reads stopped || (paused &&
     * !forPlaylist). A request that does not play is still cleared.
     */
    private
    void refreshPlaylistView()
    {
        if( recyclerView == null )
        {
            return;
        }

        if( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio525836
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();
        if( playlist != null && audioService != null )
        {
            if( autoPlayTrack >= 0 )
            {
                boolean forPlaylist = playlist.matches( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !forPlaylist )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else if( !autoPlayPending )
            {
                // With no auto-play request of either kind, there is nothing more to do.
                return;
            }
            else
            {
                boolean forPlaylist = playlist.matches(audioService.getPlaylist());
                if( audioService.isStopped() || audioService.isPaused() && !forPlaylist )
                {
                    playTrack( 0 );
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, or to row 0 if none was
     * stored. getPreferences uses a file private to this activity class.
     */
    private
    void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if( preferences != null )
        {
            int listIndex = preferences.getInt( "listIndex", 0 );
            if( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Stores the first completely visible row, storing 0 when there is no such row (-1, as in an
     * empty list). It also stores the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if( layoutManager != null )
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( firstVisiblePosition == -1 )
            { firstVisiblePosition = 0; }

            SharedPreferences preferences = getPreferences( MODE_PRIVATE );
            if( preferences != null )
            {
                SharedPreferences.Editor edit = preferences.edit();
                if( edit != null )
                {
                    edit.putInt( "listIndex", firstVisiblePosition );
                    if( playlist != null )
                    {
                        edit.putString(
                            "playerState",
                            playlist.playbackState.name()
                        );

                        edit.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public
    void onItemClick( int i )
    {
        if( i < 0 )
        {
            return;
        }

        playTrack( i );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's context menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the playlist index that
     * onContextItemSelected reads back. The ringtone entry also requires telephony. A null item
     * drops the info entry and shows a generic header.
     */
    @Override
    public
    void onCreateItemContextMenu( ContextMenu menu, int i )
    {
        if( playlist != null && playlist.isValidIndex( i ) )
        {
            AudioItem item = playlist.getItem( i );
            if( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( 6, i, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            if( ringtoneEnabled && hasTelephony() )
            {
                menu.add( 1, i, 0, R.string.audio_context_menu_ringtone );
            }

            if( notificationEnabled )
            {
                menu.add( 2, i, 0, R.string.audio_context_menu_notification_sound );
            }

            if( alarmEnabled )
            {
                menu.add( 3, i, 0, R.string.audio_context_menu_alarm_sound );
            }

            if( shareEnabled )
            {
                menu.add( 4, i, 0, R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Dispatches context menu actions by group id, using the playlist index from the item id; -1
     * and unknown groups go to the superclass. Groups 11 to 19 drive the service and cache
     * directly (download, cancel, play, pause, stop, reset, delete). Groups 1 to 4 and 6 cover
     * ringtones, share and info. Each branch that breaks out of the switch returns true at the
     * end.
     */
    @Override
    public
    boolean onContextItemSelected( MenuItem item )
    {
        int itemIndex = item.getItemId();
        if( itemIndex == -1 )
        {
            return super.onContextItemSelected( item );
        }

        switch( item.getGroupId() )
        {
            case 6:
            {
                // showDialog(3) opens the progress dialog, and its onPrepareDialog starts the
                // lookup for this pending item.
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if( audioItem != null )
                    {
                        pendingTrackInfoItem = audioItem;
                        showDialog( 3 );
                    }
                }

                break;
            }

            case 16:
            {
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; selections on other rows are consumed without effect.
                if( audioService != null && playlist != null &&
                    playlist.matches( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }

                return true;
            }

            case 17:
            {
                if( audioService != null && playlist != null &&
                    playlist.matches( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemIndex ) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                    startService( new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    ));
                }

                return true;
            }

            case 18:
            {
                // Restart: for the current row, the service seeks to 0. For any row, the cached
                // size is reset to 0 when the cache service is connected. The rows are redrawn
                // only if something changed.
                boolean itemReset = false;
                if( audioService != null && playlist != null )
                {
                    if( playlist.matches( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( itemIndex ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        audioService.seekTo( 0 );
                        if( audioCacheService != null )
                        {
                            audioCacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
                        }

                        itemReset = true;
                    }
                    else
                    {
                        if( audioCacheService != null )
                        {
                            audioCacheService.setItemSize( playlist.getUri( itemIndex ), 0 );
                            itemReset = true;
                        }
                    }

                    if( itemReset )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;
            }

            case 19:
            {
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if( audioItem != null )
                    {
                        // Without a connected cache service, the delete is sent as an intent
                        // carrying the uri as FROM_URI.
                        if( audioCacheService == null )
                        {
                            Intent intent = new Intent(
                                "com.privator.med_abdelmutalib.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            intent.putExtra( "com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri );
                            startService( intent );
                        }
                        else
                        {
                            audioCacheService.deleteItem( audioItem.uri );
                        }
                    }
                }

                return true;
            }

            case 14:
            case 15:
            {
                playTrack( itemIndex );
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 13:
            {
                // Cancelling needs a connected cache service; otherwise the selection is ignored.
                if( playlist != null && audioCacheService != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if( audioItem != null )
                    {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }

                return true;
            }

            // Download, then play. This builds a PendingIntent that starts AudioService with this
            // index, the playlist id, the manager prefix, the title and a nested PendingIntent
            // that reloads the playlist file. The PendingIntent goes to the cache service, or is
            // sent by intent, to fire after the download. Live streams and items that are not
            // downloadable are skipped.
            case 11:
            {
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and, with flags 0, keep that one's old extras.
                        int serviceRequestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent(
                            "com.privator.med_abdelmutalib.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        playIntent.putExtra( "com.privator.med_abdelmutalib.extra.TRACK_INDEX", itemIndex );
                        playIntent.putExtra( "com.privator.med_abdelmutalib.extra.PLAYER_TYPE", 0 );
                        if( p != null )
                        {
                            playIntent.putExtra(
                                "com.privator.med_abdelmutalib.extra.PLAYLIST_ID",
                                p.id
                            );
                        }

                        playIntent.putExtra(
                            "com.privator.med_abdelmutalib.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio525836_PlaylistManager.getActionPrefix()
                        );

                        if( title != null && !title.isEmpty() )
                        {
                            playIntent.putExtra(
                                "com.privator.med_abdelmutalib.extra.TITLE",
                                title
                            );
                        }

                        Intent loadIntent = Audio525836_PlaylistManager.createLoadIntent(
                            this,
                            "Audio525836_playlist.json"
                        );

                        playIntent.putExtra(
                            "com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0
                            )
                        );

                        PendingIntent pending = PendingIntent.getService(
                            this,
                            serviceRequestCode,
                            playIntent,
                            0
                        );

                        if( pending != null )
                        {
                            if( audioCacheService != null )
                            {
                                audioCacheService.downloadItem( audioItem.uri, false, true, pending );
                            }
                            else
                            {
                                Intent intent = new Intent(
                                    "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );

                                intent.putExtra( "com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri );
                                intent.putExtra( "com.privator.med_abdelmutalib.extra.AUTOPLAY", true );
                                intent.putExtra( "com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT", pending );
                                startService( intent );
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                return true;
            }

            // Download only: AUTOPLAY is false and no play intent is attached.
            case 12:
            {
                if( playlist != null )
                {
                    AudioItem audioItem = playlist.getItem( itemIndex );
                    if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                    {
                        if( audioCacheService == null )
                        {
                            Intent intent = new Intent(
                                "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );

                            intent.putExtra( "com.privator.med_abdelmutalib.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.privator.med_abdelmutalib.extra.AUTOPLAY", false );
                            startService( intent );
                        }
                        else
                        {
                            audioCacheService.download( audioItem.uri );
                        }
                    }
                }

                return true;
            }

            // The ringtone kinds first make sure the app may write system settings, then ask for
            // storage permission. Both steps keep the kind and index in the pending fields.
            case 3:
            {
                if( alarmEnabled )
                {
                    if( canWriteSettings() )
                    {
                        requestRingtonePermission( 3, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 3, itemIndex );
                    }
                }

                break;
            }
            case 2:
            {
                if( notificationEnabled )
                {
                    if( canWriteSettings() )
                    {
                        requestRingtonePermission( 2, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }

                break;
            }
            case 1:
            {
                if( ringtoneEnabled )
                {
                    if( canWriteSettings() )
                    {
                        requestRingtonePermission( 1, itemIndex );
                    }
                    else
                    {
                        requestWriteSettingsPermission( 1, itemIndex );
                    }
                }

                break;
            }
            // Shares the item's description as plain text through ACTION_SEND; a missing item or
            // playlist shows an error toast instead.
            case 4:
            {
                if( shareEnabled )
                {
                    Intent intent = null;
                    if( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( itemIndex );
                        if( audioItem != null )
                        {
                            String msg = buildTrackDescription( audioItem );
                            if( msg.length() == 0 )
                            {
                                msg = getString( R.string.listening_to, AppInfo.getAppName(
                                    this, appNameRes
                                ));
                            }

                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, msg );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }

                    if( intent != null )
                    {
                        startActivity( intent );
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected( item );
            }
        }

        return true;
    }

    /**
     * Handles the return from the write-settings screen (request 50). If the right was granted and
     * a request is pending, the flow continues to the storage step; otherwise the pending request
     * is dropped. Other codes go straight to the superclass.
     */
    @Override
    public
    void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        switch( requestCode )
        {
            case 50:
            {
                if( canWriteSettings() )
                {
                    if( pendingRequestType != -1 && pendingRequestCode != -1 )
                    {
                        requestRingtonePermission(pendingRequestType, pendingRequestCode);
                    }
                }
                else
                {
                    pendingRequestType = -1;
                    pendingRequestCode = -1;
                }

                break;
            }
        }

        super.onActivityResult( requestCode, resultCode, intent );
    }

    /**
     * Reconciles the cache service's records with the playlist on a worker thread, then reports
     * whether the rows need redrawing. The activity field must be set before execute, because
     * doInBackground dereferences it at once. The task reads the activity's playlist and services
     * from that worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio525836 activity;

        @Override
        protected final
        Object doInBackground( Object... params )
        {
            boolean playlistChanged = false;
            if( activity.playlist != null && activity.audioCacheService != null )
            {
                // connected gates keeping or setting the offline flag on a cached file, and online
                // gates starting queued downloads.
                boolean connected = NetworkState.isCacheReadable();
                boolean online = NetworkState.isCacheWritable();
                if( activity.audioService != null )
                {
                    boolean forService = activity.playlist.matches(
                        activity.audioService.getPlaylist() );

                    // When the service plays another list, rows are compared with
                    // AudioItem.empty(), and the current-item update further down is skipped
                    // because forService is false.
                    AudioItem currentItem = forService ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for( int t = 0; t < trackCount && !isCancelled(); t ++ )
                    {
                        AudioItem audioItem = activity.playlist.getItem( t );
                        if( audioItem != null )
                        {
                            String uri = audioItem.uri;
                            boolean forCurrent = audioItem.isSameAs( currentItem );
                            if( activity.audioCacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                // Offline entries whose file is gone or unreadable lose the
                                // offline flag. Downloaded entries that are not yet offline gain
                                // it when the file is present and readable, and otherwise fall
                                // back to NONE.
                                if( cacheItem.offline )
                                {
                                    if( !( connected && activity.cachedFileExists( cacheItem.fileName ) ) )
                                    {
                                        activity.audioCacheService.setItemFlag( uri, false );
                                        playlistChanged = true;
                                    }
                                }
                                else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( connected && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        activity.audioCacheService.setItemFlag( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                    }

                                    playlistChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when the cache is
                                // writable. A PLAYING or STREAMING mark on any item other than the
                                // service's current one is reset to STOPPED.
                                if( online && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( audioItem.isDownloadable() && !audioItem.type.isLiveStream() )
                                    {
                                        activity.audioCacheService.download( audioItem.uri );
                                    }
                                }
                                else if( ( state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING ) && ( !forService || !forCurrent ) )
                                {
                                    activity.audioCacheService.setItemState( uri, CacheItem.CacheState.STOPPED );
                                    playlistChanged = true;
                                }
                            }

                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other service
                            // state the item is left as it is.
                            if( forService && forCurrent )
                            {
                                CacheItem.CacheState newState;
                                if( activity.audioService.isPlaying() )
                                {
                                    if( activity.audioService.isStreaming() )
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if( !activity.audioService.isPaused() )
                                    {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState( uri, newState );
                                playlistChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the offline and downloaded reconciliation runs;
                    // playing marks and queued downloads are untouched.
                    int trackCount = activity.playlist.size();
                    for(int t = 0; t < trackCount && !isCancelled(); t ++ )
                    {
                        AudioItem audioItem = activity.playlist.getItem( t );
                        if( audioItem != null )
                        {
                            String uri = audioItem.uri;
                            if( activity.audioCacheService.hasItem( uri ) )
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem( uri );
                                if( cacheItem.offline )
                                {
                                    if( connected && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag( uri, false );
                                }
                                else
                                {
                                    if( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    {
                                        continue;
                                    }

                                    if( connected && activity.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        activity.audioCacheService.setItemFlag( uri, true );
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState( uri, CacheItem.CacheState.NONE );
                                    }
                                }

                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null )
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return playlistChanged;
        }

        /**
         * Back on the main thread, the rows are redrawn only when some entry changed and the task
         * was not cancelled. A task cancelled in onStop gets onCancelled instead, which does
         * nothing.
         */
        @Override
        protected final
        void onPostExecute( Object result )
        {
            Boolean playlistChanged = (Boolean) result;
            if( !isCancelled() && playlistChanged && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final
        void onCancelled()
        {
        }
    }
}
