/*
 * Tests of AudioService driven directly through onStartCommand with its action intents.
 * ShadowMediaPlayer gives each of three remote URIs a 1000 ms duration, and idling the main looper
 * for that long plays a track to its end. A local receiver records every broadcast action, each
 * state extra and each seek position, and the assertions compare against these lists. The tests
 * cover play, pause, resume and stop; seeking; what happens at the end of a track under each
 * repeat mode; shuffled order; a play request that has to wait for another playlist to be loaded;
 * and a track that cannot be opened.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in ms. playToEnd idles exactly this long.
     */
    private static final int DURATION = 1000;
    private static final String[] URIS = {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"};

    /**
     * The service the load PendingIntent targets. A play request for an unloaded playlist must
     * start it.
     */
    private static final String PLAYLIST_MANAGER = "com.privator.med_abdelmutalib.Audio525825_PlaylistManager";

    /**
     * The playlist's owner screen. The foreground notification must lead back to it.
     */
    private static final String SCREEN = "com.privator.med_abdelmutalib.Audio525825";

    private final List<String> states = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Integer> seekPositions = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        IntentFilter filter = new IntentFilter("com.privator.med_abdelmutalib.broadcast.STATE_CHANGED");
        filter.addAction("com.privator.med_abdelmutalib.broadcast.POSITION_CHANGED");
        filter.addAction("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED");
        filter.addAction("com.privator.med_abdelmutalib.broadcast.ERROR");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
                String state = intent.getStringExtra("com.privator.med_abdelmutalib.extra.STATE");
                if (state != null) {
                    states.add(state);
                }
                if (intent.hasExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION")) {
                    seekPositions.add(intent.getIntExtra("com.privator.med_abdelmutalib.extra.SEEK_POSITION", -1));
                }
            }
        }, filter);
        // The service is taken from the binder's reference, the same way a bound client would get
        // it.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(new Intent());
        service = (AudioService) binder.serviceRef.get();
    }

    private Playlist playlist(String id, Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication(), id, id);
        // Three remote tracks titled A, B and C, at indexes 0, 1 and 2.
        builder.addTracks(URIS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"});
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        builder.ownerClassName = SCREEN;
        return builder.build();
    }

    private void play(int index) {
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs the work posted by the command without moving the clock forward.
        idle(0);
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        idle(0);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Plays each track to its end and returns the index of the track playing afterwards (-1: stopped).
    private int playToEnd() {
        // Moving the clock forward by one track length lets completion fire. The service then
        // either moves to another track or stops.
        idle(DURATION);
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playsPausesAndResumesWithStateBroadcasts() {
        Playlist list = playlist("list", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        play(1);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.getCurrentItem().isSameAs(list.getItem(1)));
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        // Playing in the foreground; the notification leads back to the playlist's screen.
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        assertEquals(SCREEN, shadowOf(tap).getSavedIntent().getComponent().getClassName());

        send(service.getPauseAction());
        idle(300);
        // The position 300 ms after pausing. Playing index 1 again must resume from there, not
        // start over.
        int pausedAt = service.getPosition();
        play(1);
        assertEquals(pausedAt, service.getPosition());

        send(service.getStopAction());
        assertEquals(-1, service.getPosition());
        // The full sequence. Resuming the paused track goes straight to Playing, without a second
        // Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
    }

    @Test
    public void seeksAndBroadcastsThePosition() {
        service.setPlaylist(playlist("list", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(0);
        // Seeking to 600 ms must send exactly one position broadcast, carrying 600.
        service.seekTo(600);
        idle(0);
        assertEquals(List.of(600), seekPositions);
        assertTrue(service.getPosition() >= 600);
    }

    @Test
    public void movesOnAtTheEndOfATrackAsTheRepeatModeSays() {
        service.setPlaylist(playlist("list", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        play(1);
        // With OFF, the end of track 1 moves to 2, and the end of track 2 stops playback.
        assertEquals(2, playToEnd());
        assertEquals(-1, playToEnd());
        assertEquals("Stopped", states.get(states.size() - 1));

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // After that stop, play(1) starts again. With ONE_TRACK the end of track 1 brings back
        // track 1.
        play(1);
        assertEquals(1, playToEnd());
        // Skipping still moves on under ONE_TRACK.
        send(service.getNextAction());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to 0. Previous from 0 wraps back to 2.
        assertEquals(0, playToEnd());
        send(service.getPreviousAction());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(broadcasts.contains("com.privator.med_abdelmutalib.broadcast.TRACK_CHANGED"));
    }

    @Test
    public void playsEveryTrackOnceInShuffledOrder() {
        Playlist list = playlist("list", Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // Shuffled before it is handed to the service. Play starts at whatever index the shuffle
        // made current.
        list.shuffle();
        service.setPlaylist(list);
        HashSet<Integer> played = new HashSet<>();
        play(list.getCurrentIndex());
        int index = list.getCurrentIndex();
        while (index != -1) {
            // add returns false for an index already played, so a repeat fails here. The loop ends
            // when playback stops, and by then all three tracks must have played.
            assertTrue(played.add(index));
            index = playToEnd();
        }
        assertEquals(3, played.size());
    }

    private void requestTrackOfUnloadedPlaylist(String id, int index) {
        // The play request names a playlist that is not loaded and carries a PendingIntent that
        // starts its manager.
        Intent intent = new Intent(service.getPlayAction());
        intent.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", index);
        intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", id);
        intent.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                service, 0, new Intent("load").setClassName(service, PLAYLIST_MANAGER), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    @Test
    public void playRequestForAnotherPlaylistWaitsUntilItsManagerLoadsIt() {
        service.setPlaylist(playlist("other", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        requestTrackOfUnloadedPlaylist("mine", 2);
        // While it waits, the service stays stopped and starts the manager.
        assertTrue(service.isStopped());
        assertEquals(PLAYLIST_MANAGER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Playlist mine = playlist("mine", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Handing over the loaded playlist lets the waiting request go ahead: index 2 plays, which
        // is "C".
        AudioService.onPlaylistLoaded(mine);
        idle(0);
        assertEquals(mine, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("C", service.getNowPlayingText());

        // A screen that takes over meanwhile keeps a waiting request from starting.
        requestTrackOfUnloadedPlaylist("third", 0);
        service.setAutoResume(false);
        // With auto-resume off, even the expanded playlist does not replace the current one.
        AudioService.onPlaylistExpanded(playlist("third", Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        idle(0);
        assertEquals(mine, service.getPlaylist());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication(), "assets", "assets");
        // An asset-type track that cannot be opened.
        builder.addTracks(new String[]{"missing.mp3"}, new String[]{"Missing"}, new String[]{""}, new String[]{"asset"});
        service.setPlaylist(builder.build());
        play(0);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertTrue(broadcasts.contains("com.privator.med_abdelmutalib.broadcast.ERROR"));
        // The failure leaves the service stopped, sends an error broadcast and shows the message
        // with the track title in the now-playing text.
        assertEquals("Unable to play Missing", service.getNowPlayingText());
    }
}
