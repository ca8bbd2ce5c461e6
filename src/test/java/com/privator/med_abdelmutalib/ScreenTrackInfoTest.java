/*
 * Opens Audio525836 through ScreenDriver after saving its playlist of three items: a stream URL on
 * a local HTTP server, a file name that is not bundled, and a bundled tone. Each test then picks
 * the track info context item and reads the dialog. The server answers /7.html with a
 * comma-separated status line, the bundled file's tags come from Robolectric's metadata shadow,
 * and the unreadable file falls back to the item's own title and description. tearDown closes the
 * screen and services before stopping the server.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info context item of a screen (Audio525836, whose four track info callbacks it uses):
 * a live stream's status from its server, a bundled file's tags, the item's own text when the file
 * can't be read, and the failure toast. The screen's saved playlist holds the items.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTrackInfoTest {
    private final ScreenDriver driver = new ScreenDriver();
    private HttpServer server;
    private Audio525836 screen;

    @Before
    public void setUp() throws Exception {
        // Bound to loopback with port 0, so each test gets a free port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Evening recital</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // Only /7.html has a handler, so the screen's status lookup must request that path under
        // this root.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(driver.app, "Audio525836/playlist_8", "Saved");
        builder.addTracks(new String[]{stream, "missing.wav", "tone_a.wav"}, new String[]{"Live", "Missing", "Tone A4"},
                new String[]{"A live stream", "A file that is not bundled", "A 440 Hz tone"}, new String[]{"stream", "asset", "asset"});
        // The playlist is saved under the screen's file name before the screen opens, so it is
        // there when the screen starts.
        new Playlist.PlaylistLoader(builder.build()).save(driver.app, "Audio525836_playlist.json");
        screen = driver.open(Audio525836.class);
    }

    @After
    public void tearDown() {
        driver.close();
        server.stop(0);
    }

    private Dialog trackInfo(int position) {
        driver.pickContextItem(position, R.string.audio_context_menu_track_info);
        // Up to 50 rounds of 20 ms, one second of looper time in all, after which the latest
        // dialog is returned as it is.
        for (int i = 0; i < 50 && !ShadowDialog.getLatestDialog().isShowing(); i++) {
            driver.play(20); // the stream status arrives from the server's thread
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStreamStatusFromItsServer() {
        Dialog dialog = trackInfo(0);
        // The last field of the status line, Evening recital, ends the title text.
        assertTrue(text(dialog, R.id.title_text).endsWith("Evening recital"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status.startsWith(screen.getString(R.string.metadata_status_online)));
        // 12 and 9 are the first and fifth fields of the status line, and 128 in the bitrate check
        // is the sixth.
        assertTrue(status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void showsTheTagsOfABundledFile() {
        // Every file-descriptor source maps to the key "bundled", so the metadata added next
        // answers for the asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
        Dialog dialog = trackInfo(2);
        assertEquals("Tuning fork", text(dialog, R.id.artist_text));
        assertEquals("A 440 Hz tone", text(dialog, R.id.description_text));
    }

    @Test
    public void showsTheItemItselfWhenItsFileCannotBeRead() {
        Dialog dialog = trackInfo(1);
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("A file that is not bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void toastsWhenNoTrackIsPending() {
        // As when the progress dialog comes back with no track to look up
        screen.showDialog(3);
        // Settling runs what the dialog request started, after which the unable-to-get-info toast
        // is the latest one.
        driver.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
