/*
 * Tests two background lookups. The first is ShoutcastMetadataTask, run against a local HttpServer
 * whose /7.html answer, in body and status code, each test sets through shared volatile fields.
 * The second is AssetMetadataTask, fed a temporary file whose tags come from Robolectric's
 * metadata shadow. Each task is started with execute and then waited on by finish, which idles the
 * main looper so the task's callbacks reach the listener. Report stores whatever a stream lookup
 * delivered so a test can assert on it afterwards.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private HttpServer server;
    private String streamUrl;
    /**
     * Volatile because the server thread reads these two fields while the test thread changes them
     * between lookups.
     */
    private volatile int statusCode = 200;
    private volatile String statusPage = "";

    /** What a stream lookup reported. */
    static class Report implements ShoutcastMetadataTask.DownloadListener {
        TrackInfo2 info;
        String errorUrl;
        int errorCode;

        @Override
        public void onTrackInfo(TrackInfo2 trackInfo) {
            info = trackInfo;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    }

    @Before
    public void startStatusServer() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port. The real port is read back from
        // server.getAddress() to build streamUrl.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Only /7.html is served; other paths get the server's default 404. The online case can
        // only pass if the task fetches this page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(statusCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopStatusServer() {
        server.stop(0);
    }

    /**
     * Polls every 5 ms for up to 10 seconds and idles the main looper each time, so callbacks
     * queued there run. If the deadline passes first, the final assertion fails the test.
     */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private Report lookUpStream() throws InterruptedException {
        Report report = new Report();
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(report);
        task.execute(streamUrl);
        finish(task);
        return report;
    }

    @Test
    public void readsOnlineAndOfflineStatusFromTheStatusPage() throws Exception {
        // Worked example: the six leading numbers 3,1,10,100,2,128 are read as current listeners,
        // status, peak, max, unique listeners and bitrate. Everything after the sixth comma,
        // including its own comma, becomes the title "Artist - Song, Live".
        statusPage = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "3,1,10,100,2,128,Artist - Song, Live</body></html>";
        Report online = lookUpStream();
        assertEquals(0, online.errorCode);
        TrackInfo2 info = online.info;
        assertEquals(1, info.status);
        assertEquals(3, info.currentListeners);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());

        // Nothing follows the sixth comma, so the title is the empty string rather than null.
        statusPage = "<html><body>0,0,7,50,0,0,</body></html>";
        TrackInfo2 offline = lookUpStream().info;
        assertEquals(0, offline.status);
        assertEquals(7, offline.peakListeners);
        assertEquals("", offline.getSongTitle());
    }

    @Test
    public void failuresReportTheirErrorCodeThenTheEmptyStatus() throws Exception {
        statusPage = "<html><body>not a status page</body></html>";
        Report unreadable = lookUpStream();
        assertEquals(streamUrl, unreadable.errorUrl);
        assertEquals(ShoutcastMetadataTask.ERROR_UNREADABLE_PAGE, unreadable.errorCode);
        // After onError the lookup still passes the shared TrackInfo2.empty() instance to
        // onTrackInfo, checked by identity rather than equality.
        assertSame(TrackInfo2.empty(), unreadable.info);

        // Serving a 404 makes the status page count as missing, a different code from a page that
        // cannot be read.
        statusCode = 404;
        assertEquals(ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE, lookUpStream().errorCode);

        // With the server stopped the connection itself fails, which gives the unreachable code.
        server.stop(0);
        Report unreachable = lookUpStream();
        assertEquals(ShoutcastMetadataTask.ERROR_UNREACHABLE, unreachable.errorCode);
        assertSame(TrackInfo2.empty(), unreachable.info);
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        statusPage = "<html><body>3,1,10,100,2,128,Song</body></html>";
        Report report = new Report();
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(report);
        task.execute(streamUrl);
        // Cancelling right after execute must stop the task from calling either onTrackInfo or
        // onError; finish still waits until the task is FINISHED.
        task.cancel(true);
        finish(task);
        assertNull(report.info);
        assertNull(report.errorUrl);
    }

    @Test
    public void readsTheTagsOfABundledFile() throws Exception {
        // The 64 zero bytes are never parsed. The tags come from the shadow, which keys them by
        // data source.
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor descriptor = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The data source uses the same descriptor, offset and length as the asset handed to the
        // task. That way the shadow's tags match the file the task reads.
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // A one-element array lets the lambda store its result, because a lambda cannot assign to
        // a local variable.
        final TrackInfo[] found = new TrackInfo[1];
        AssetMetadataTask task = new AssetMetadataTask(info -> found[0] = info);
        task.execute(descriptor);
        finish(task);
        assertEquals("Title", found[0].title);
        assertEquals("Artist", found[0].artist);
        assertEquals("Album", found[0].album);
        assertEquals("1999", found[0].year);
    }
}
