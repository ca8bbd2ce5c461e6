/*
 * Tests of AudioCacheService, started with its own intents and downloading from a local
 * HttpServer. The server returns a fixed byte body for /track.mp3 and 404 for every other path.
 * AsyncTasks run inline. runStartedServices runs each IntentService the cache service starts by
 * calling its onHandleIntent on the test thread, then idles the main looper so local broadcasts
 * arrive and are recorded. The tests cover a first download, a download of a track already in the
 * cache, a failed download, a delete, choosing a cache after a download starts, and saving an
 * index and loading it back. Most of them also check that the service leaves the foreground once
 * its work is done.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.privator.med_abdelmutalib.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The cache service started with its own intents; the services it starts run their work here. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Not real audio; the cache only has to store these bytes unchanged, and the tests compare
     * them byte for byte.
     */
    private static final byte[] TRACK = "ID3 not really audio".getBytes();
    /**
     * The index name that the tests register, select, save and load back.
     */
    private static final String INDEX = "audio_cache.dat";

    private HttpServer server;
    private String base;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back after the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends a 404 with no body. The error message checked later must then
            // name the status.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(TRACK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The cache is on the external storage: downloads and deletes need it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done by the time the call that
        // started them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache(INDEX, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE}) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter lists every category the intent carries.
        // Adding the default category lets the service's broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * An explicit intent to the cache service carrying the source URI. Save intents are built
     * without it and passed straight to onStartCommand.
     */
    private static Intent request(String action, String uri) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private AudioCacheService start(Intent intent) {
        // Creates the service and delivers the intent once, with start id 1. Later commands to the
        // same instance use start id 2.
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the IntentServices the cache service started, and delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Drains the queue of started services. Start intents for AudioCacheService itself are
        // skipped, because the tests drive that service directly.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type != AudioCacheService.class) {
                @SuppressWarnings("unchecked")
                IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
                // Runs anything that creating the service posted before the intent is handled.
                shadowOf(Looper.getMainLooper()).idle();
                // onHandleIntent is protected, so reflection is used to call it directly on the
                // test thread instead of on the service's worker thread.
                java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Delivers what handling posted, such as broadcasts. This also runs for skipped
            // entries.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Keeps the last match, so a later broadcast with the same action wins over an earlier one.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private AudioCacheService download(String uri) throws Exception {
        AudioCacheService service = start(request(AudioCacheService.ACTION_DOWNLOAD, uri));
        runStartedServices();
        return service;
    }

    @Test
    public void downloadsIntoTheCacheAndLeavesTheForeground() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = download(uri);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // A finished download is marked offline and DOWNLOADED. Its file path points to the stored
        // bytes, and the downloaded broadcast carries that same path.
        assertTrue(item.offline);
        String path = service.getFilePath(uri);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgain() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = download(uri);

        // A second download request for the same URI, sent to the same instance.
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The request leaves the item READY, not DOWNLOADED. The already-in-cache broadcast still
        // carries the stored path.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertEquals(service.getFilePath(uri),
                last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // Nothing was queued, so the service does not go back to the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadIsAnError() throws Exception {
        // The server returns 404 here, so the item ends in ERROR. The error broadcast names the
        // URI and carries a message containing the status.
        String uri = base + "/missing.mp3";
        AudioCacheService service = download(uri);

        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        Intent error = last(AudioCacheService.BROADCAST_ERROR);
        assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedTrack() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = download(uri);
        String path = service.getFilePath(uri);

        // A delete request for the downloaded URI, sent to the same instance.
        service.onStartCommand(request(AudioCacheService.ACTION_DELETE, uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        // After the delete the file is gone, but the item is still known. It is back to READY and
        // not downloaded, and the deleted broadcast carries the old path.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        assertFalse(service.isDownloaded(uri));
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void aDownloadStartedBeforeACacheIsSelectedLandsInItAndIsSaved() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = start(request(AudioCacheService.ACTION_DOWNLOAD, uri));
        // The cache is selected after the download is queued but before it runs. The finished item
        // must land in this cache, and the index must be saved under INDEX.
        service.selectCache(INDEX);
        runStartedServices();

        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(INDEX, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatFailsAfterAnotherCacheIsSelectedStillLeavesTheForeground() throws Exception {
        String uri = base + "/missing.mp3";
        // Created without a start intent, so the only command is the one sent below.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.selectCache(INDEX);
        service.onStartCommand(request(AudioCacheService.ACTION_DOWNLOAD, uri), 0, 1);
        // Switching caches before the download runs. The failure must still take the URI off the
        // queue and end the foreground.
        service.selectCache("other_cache.dat");
        runStartedServices();

        assertFalse(service.isQueued(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedIndexLoadsBackWhole() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService service = download(uri);
        String path = service.getFilePath(uri);
        // Save requests carry the index name in EXTRA_FILENAME and no URI.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, INDEX), 0, 2);
        runStartedServices();
        assertEquals(INDEX, last(AudioCacheService.BROADCAST_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // A new process: nothing registered, a new service selects the saved index.
        AudioCacheService.registerCache(INDEX, null);
        AudioCacheService loaded = start(new Intent(AudioCacheService.ACTION_START));
        loaded.selectCache(INDEX);
        // Right after the selection the new service does not know the URI yet. The index is read
        // only when the started services run.
        assertFalse(loaded.hasItem(uri));
        runStartedServices();

        assertEquals(INDEX, last(AudioCacheService.BROADCAST_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        CacheItem item = loaded.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.offline);
        // The loaded entry points to the same file the first service downloaded, and it is still
        // DOWNLOADED and offline.
        assertEquals(path, loaded.getFilePath(uri));
    }
}
