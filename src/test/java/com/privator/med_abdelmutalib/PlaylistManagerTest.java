/*
 * Drives Audio525825_PlaylistManager by calling onHandleIntent on the test thread with intents
 * built here, then idles the main looper so the local broadcasts reach the receiver registered in
 * setUp, which records them in order. The shared state is the static current playlist, which setUp
 * clears and each test reads after expanding, saving or loading. Tests cover expanding the bundled
 * track arrays, a save and load round trip, freshness by maximum age, failure statuses, handing an
 * expanded playlist to a waiting AudioService, and a remote .pls list served by a local HTTP
 * server.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen's PlaylistManager driven by the intents its screen sends, answering with the local
 * broadcasts the screen listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are PREFIX plus "action." or "broadcast." and a name; extras use
     * the separate EXTRA prefix, which lacks the Audio525825 segment.
     */
    private static final String PREFIX = "com.privator.med_abdelmutalib.Audio525825.PlaylistManager.";
    private static final String EXTRA = "com.privator.med_abdelmutalib.PlaylistManager.extra.";
    private static final String FILE = "Audio525825_playlist.json";

    /**
     * Filled by the receiver from setUp and cleared by handle, so it holds only the broadcasts of
     * the latest handled intent.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;
    private Audio525825_PlaylistManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives each test, so it is reset before the manager
        // is built.
        Audio525825_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but never started; tests call onHandleIntent on it themselves.
        manager = Robolectric.buildService(Audio525825_PlaylistManager.class).create().get();
    }

    // What the screen's expandPlaylist sends, after publishing an empty playlist with its id.
    private void expand() {
        // The builder gets an id and an AUTOMATIC source but no tracks; EXPAND fills the tracks
        // from the four string-array resources below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio525825/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Audio525825_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context, Audio525825_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio525825_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio525825_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio525825_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio525825_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // With this flag the expansion is followed by a save, so two broadcasts arrive: EXPANDED
        // first, SAVED last.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(intent);
    }

    /**
     * In these tests load(0) still yields PLAYLIST_LOADED for a file saved moments before, so 0
     * does not act as a zero-length window.
     */
    private void load(long maxAgeMillisecs) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio525825_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        handle(intent);
    }

    private void handle(Intent intent) {
        // Clearing first keeps the assertions from seeing broadcasts from earlier calls.
        received.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper; idling it delivers them before handle
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertBroadcast(String name, PlaylistStatus status) {
        // Only the last broadcast is checked, so a call that sends several is judged by its final
        // one; an empty list throws an index error here.
        Intent last = received.get(received.size() - 1);
        assertEquals(PREFIX + "broadcast." + name, last.getAction());
        if (status != null) {
            // The status travels as the enum's name string in the STATUS extra.
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandingReadsTheBundledPlaylistIntoItsTracksAndSavesThem() {
        expand();
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertBroadcast("PLAYLIST_SAVED", null);
        Playlist expanded = Audio525825_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio525825/playlist_0", expanded.id);
        // Three tracks come from the bundled arrays; index 1 reads back as the bare file name
        // tone_c.wav.
        assertEquals(3, expanded.size());
        assertEquals("tone_a.wav", expanded.getUri(0));
        assertEquals("tone_c.wav", expanded.getUri(1));
        assertEquals("Tone E5", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isAsset());
    }

    @Test
    public void savedPlaylistLoadsBackWhole() {
        expand();
        Playlist saved = Audio525825_PlaylistManager.getCurrentPlaylist();
        // Modes, index and shuffled order are all set before saving, so the load can be checked
        // for each of them.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.shuffle();
        Intent save = new Intent(PREFIX + "action.SAVE", null, context, Audio525825_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", FILE);
        handle(save);
        assertBroadcast("PLAYLIST_SAVED", null);

        // Clearing the static playlist makes what follows come from the file, not from memory.
        Audio525825_PlaylistManager.setCurrentPlaylist(null);
        load(0);
        assertBroadcast("PLAYLIST_LOADED", null);
        Playlist loaded = Audio525825_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        // Asserting hasSameOrder as well as matches requires the shuffled order to be read back
        // along with the tracks.
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void aFreshFileIsLoadedAndAStaleOneIsNot() throws Exception {
        expand();
        // 24*60*60*1000 is 86,400,000 ms, one day, so the file just written by expand counts as
        // fresh.
        load(24 * 60 * 60 * 1000);
        assertBroadcast("PLAYLIST_LOADED", null);
        assertEquals(PlaylistStatus.FRESH, Audio525825_PlaylistManager.getStatus(manager));

        // Sleeping 20 ms makes the file older than the 5 ms limit below, so it is reported STALE.
        Thread.sleep(20);
        load(5);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
    }

    @Test
    public void failuresAreBroadcastWithTheirStatus() {
        // Before any save the file is absent, which gives NOT_FOUND.
        load(0);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        // An EXPAND with no current playlist and no extras fails with ERROR_EXPANDING.
        Intent expandWithoutPlaylist = new Intent(PREFIX + "action.EXPAND", null, context, Audio525825_PlaylistManager.class);
        handle(expandWithoutPlaylist);
        assertBroadcast("ERROR", PlaylistStatus.ERROR_EXPANDING);

        expand();
        // ACTION_CANCEL goes through onStartCommand, not onHandleIntent; the cancel outlasts the
        // first call after it, since both the next load and the next expand report cancellation.
        manager.onStartCommand(new Intent(Audio525825_PlaylistManager.ACTION_CANCEL, null, context,
                Audio525825_PlaylistManager.class), 0, 1);
        load(0);
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING);
        expand();
        // The cancelled expand sends exactly one broadcast, with no EXPANDED or SAVED before the
        // error.
        assertEquals(1, received.size());
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_EXPANDING);
    }

    @Test
    public void aPlayRequestWaitingForThePlaylistGetsItExpanded() {
        // AudioService's binder holds a reference to the service, which is how the test reaches
        // the instance.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get().onBind(new Intent());
        AudioService service = (AudioService) binder.serviceRef.get();
        Intent play = new Intent(service.getPlayAction());
        play.putExtra("com.privator.med_abdelmutalib.extra.TRACK_INDEX", 1);
        play.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_ID", "Audio525825/playlist_0");
        // The load intent is a PendingIntent for the playlist manager, handed over with the track
        // index and the playlist id.
        play.putExtra("com.privator.med_abdelmutalib.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context, 0, new Intent(context, Audio525825_PlaylistManager.class), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        // Expanding the playlist with the awaited id hands it to the waiting request: three
        // tracks, with index 1 taken from the request's TRACK_INDEX.
        expand();
        assertEquals(3, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void aRemotePlaylistExpandsIntoFilesAndStreams() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.pls", exchange -> {
            // A two-entry PLS list: a relative show.mp3 of 60 seconds and an absolute live URL
            // with length -1.
            byte[] body = ("[playlist]\nFile1=show.mp3\nTitle1=Show\nLength1=60\n"
                    + "File2=http://127.0.0.1:1/live\nTitle2=Live\nLength2=-1\nNumberOfEntries=2\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/radio.pls";
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context, "remote", "Radio");
            Playlist playlist = builder.addTracks(new String[] {url}, new String[] {"Radio"},
                    new String[] {"On air"}, new String[] {"playlist"}).build();
            assertNotNull(playlist);
            // The relative entry resolves against the list's URL, so show.mp3 replaces radio.pls
            // in the path.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/lists/show.mp3", playlist.getUri(0));
            assertTrue(playlist.getItem(0).isDownloadable());
            // The absolute URL entry with Length2=-1 must come out as a live stream that cannot be
            // downloaded.
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertFalse(playlist.getItem(1).isDownloadable());
        } finally {
            // stop(0) shuts the server down without a delay, and the finally block runs it even
            // when an assertion fails.
            server.stop(0);
        }
    }
}
