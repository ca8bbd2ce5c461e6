package com.privator.med_abdelmutalib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer: bundled asset files and remote or streamed URLs.
 * The screens start it with the play, pause, stop, previous and next actions and bind to it to
 * read its state. Every change is broadcast locally, and while a track plays the service runs in
 * the foreground with a notification that leads back to the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_START = "com.privator.med_abdelmutalib.audio.action.START";
    private static final String ACTION_PLAY = "com.privator.med_abdelmutalib.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.privator.med_abdelmutalib.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.privator.med_abdelmutalib.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.privator.med_abdelmutalib.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.privator.med_abdelmutalib.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.privator.med_abdelmutalib.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.privator.med_abdelmutalib.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.privator.med_abdelmutalib.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.privator.med_abdelmutalib.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.privator.med_abdelmutalib.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.privator.med_abdelmutalib.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.privator.med_abdelmutalib.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "com.privator.med_abdelmutalib.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.privator.med_abdelmutalib.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.privator.med_abdelmutalib.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers' static hooks.
    private static volatile AudioService instance;

    /**
     * Position in milliseconds at which the next track prepared starts. It goes back to 0 once a
     * track has started from it; the screens set 0 whenever they hand over their playlist.
     */
    public int startPosition;

    // Whether a play request that waits for its playlist starts once the playlist is loaded.
    private boolean autoResume = true;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Handler handler;
    private boolean foreground;

    // A play request that waits for its playlist to be loaded by the playlist manager.
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from API 26. On older devices the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Set last, once handler exists, because deliverPlaylist posts through service.handler.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing extra keeps the player type already set.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Without an index extra, the playlist's current track is played, or track 0 when
            // there is no playlist.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Both the id and the load intent are needed. A request for the playlist already held
            // plays directly.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist is asked for: have its manager load it, then play the track.
                waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_START.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // After being killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only clear the hook if it still points here, so a newer instance is not lost.
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        // Stopped also drops the foreground notification and tells the screens.
        setState(PlaybackState.Stopped);
        super.onDestroy();
    }

    /**
     * Called by the playlist managers when they have read a playlist from its file: a play
     * request waiting for this playlist starts now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by the playlist managers when they have expanded a playlist; the playlist passed is
     * the one that was expanded. A play request waiting for it starts now.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        deliverPlaylist(playlist);
    }

    // The managers call from their worker thread; the player is only used on the main thread.
    private static void deliverPlaylist(final Playlist playlist) {
        // Read the volatile once, so the null check and the post use the same service.
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        // Posted to the main looper because the MediaPlayer is only used there.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playPendingTrack(playlist);
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * The playlist being played, so that a screen can tell whether it is its own.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service the playlist to play. The track playing goes on; a list that is replaced
     * by another one no longer shows a state.
     */
    public void setPlaylist(Playlist playlist) {
        // The list being replaced is marked Stopped; the new one takes the current state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Whether a play request that waits for its playlist (one sent after a download) starts
     * playing once the playlist manager has loaded the playlist. The screens turn it off when the
     * user takes over; each new waiting request turns it on again.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when a track is prepared (playing or paused), so that its position and duration are
     * known.
     */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * True when the current track is a live stream, which has no duration to seek in.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in the current track in milliseconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Duration of the current track in milliseconds, or -1 when it is not known.
     */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        // Each new waiting request turns auto resume back on, undoing an earlier user takeover.
        autoResume = true;
        // The title shows at once while the playlist loads.
        if (title != null) {
            setNowPlayingText(title);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // Clear the pending request so that a later load of this playlist does not start it.
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void playPendingTrack(Playlist loadedPlaylist) {
        // Loads of other playlists, or with nothing pending, are ignored.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loadedPlaylist.id)) {
            return;
        }
        int index = pendingTrackIndex;
        // The request is cleared before autoResume is checked, so with auto resume off it is
        // dropped, not kept.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (autoResume) {
            setPlaylist(loadedPlaylist);
            play(index);
        }
    }

    // Plays the track at the given index of the playlist; the paused track goes on where it was.
    private void play(int index) {
        // The index is checked against the list before any player work. An empty list always fails
        // here.
        if (playlist == null || index < 0 || index >= playlist.size()) {
            broadcastError(getString(playlist == null ? R.string.error_no_playlist : R.string.no_current_track));
            return;
        }

        AudioItem item = playlist.getItem(index);
        // Resume only when paused on the same index and the same track. isSameAs is used because a
        // reloaded list holds new objects.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && item.isSameAs(currentItem)) {
            resume();
            return;
        }

        // The index and item are set before TRACK_CHANGED is sent, so receivers read the new
        // track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
        }
        else {
            // reset returns the player to its idle state, the only state in which setDataSource is
            // allowed.
            mediaPlayer.reset();
        }

        setNowPlayingText(item.title);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // Bundled files are relative to the playlist folder when it is set.
                String folder = playlist.folder;
                // For example, folder "lessons" and uri "01.mp3" give "lessons/01.mp3"; a null or
                // empty folder uses the uri as is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                // The descriptor can point into the APK, so the offset and length select the file
                // within it. It may be closed once setDataSource returns.
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so that onPrepared's Playing always comes
            // after it.
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any failure to open or set the source stops playback with an error instead of
            // leaving Preparing.
            failTrack();
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            // Paused is reached only from Playing, so a player exists here.
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    // Stops playback; the service ends once no screen is bound to it any more.
    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // Steps to the track before the current one in the playlist's play order.
    private void previous() {
        // With no earlier track nothing happens, unlike next, which stops.
        if (playlist != null && playlist.previous()) {
            play(playlist.getCurrentIndex());
        }
    }

    // Steps to the next track as asked by the user; with no next track playback stops.
    private void next() {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The start position is used once, before start, and then cleared.
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the service moves on as the playlist's shuffle and repeat modes say:
     * the same track again, the next one in play order, or it stops after the last one.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        // AUTOMATIC lets the playlist tell a track's natural end from the user's next.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        failTrack();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        // Reports the position actually reached, including after the start position seek in
        // onPrepared.
        intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcastManager.sendBroadcast(intent);
    }

    // The current track cannot be played: stop and tell the screens why.
    private void failTrack() {
        // The title is read before reset, for the error message.
        String title = currentItem != null ? currentItem.title : "";
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void broadcastError(String message) {
        // The error also becomes the now playing text, so a screen that binds later reads it.
        nowPlayingText = message;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // The notification is updated before the state broadcast goes out.
        updateNotification();
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state is sent by enum name.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    // In the foreground while preparing or playing; a paused track keeps its notification.
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            if (foreground) {
                // true also removes the notification once stopped.
                stopForeground(true);
                foreground = false;
            }
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(state != PlaybackState.Paused)
                .setOnlyAlertOnce(true);
        PendingIntent screenIntent = createScreenIntent();
        if (screenIntent != null) {
            builder.setContentIntent(screenIntent);
        }
        Notification notification = builder.build();

        if (state == PlaybackState.Paused) {
            if (foreground) {
                // false leaves the notification shown while leaving the foreground; notify then
                // swaps in the pause icon.
                stopForeground(false);
                foreground = false;
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        else {
            // Called on each change while preparing or playing, which also refreshes the
            // notification text.
            startForeground(NOTIFICATION_ID, notification);
            foreground = true;
        }
    }

    // The tap on the notification brings back the screen whose playlist is playing.
    private PendingIntent createScreenIntent() {
        String screenClass = playlist != null ? playlist.ownerClassName : null;
        if (screenClass == null || screenClass.length() == 0) {
            return null;
        }
        Intent intent = new Intent();
        intent.setClassName(this, screenClass);
        // These flags bring back the existing screen instead of stacking a new copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23, and newer Android versions require a mutability
        // flag.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and points it at the
        // current screen.
        return PendingIntent.getActivity(this, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
