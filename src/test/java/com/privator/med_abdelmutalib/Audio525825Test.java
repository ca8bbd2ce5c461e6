/*
 * Tests of the Audio525825 playlist screen that work the way a user would, through ScreenDriver.
 * ScreenDriver opens the screen, taps rows and buttons, picks menu and context-menu entries, and
 * gives access to the AudioService and the application. A fresh screen is opened before each test
 * and the driver is closed after it. Playback is checked on the audio service and also in the
 * views the screen shows. The modes picked in the menu or with the indicators must still be in
 * place after the screen is destroyed and opened again.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every job of the screen with an expandable playlist (a tone and a bundled .m3u of two more),
 * opened from the start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio525825Test {
    private ScreenDriver driver;
    private Audio525825 screen;

    @Before
    public void openFromTheStartScreen() {
        driver = new ScreenDriver();
        screen = driver.open(Audio525825.class);
    }

    @After
    public void close() {
        driver.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The title the service is playing, as opposed to the title the screen shows in track_title.
     */
    private String playing() {
        return driver.audioService.getCurrentItem().title;
    }

    private void reopen() {
        // Pauses, stops and destroys the screen before opening a new one, so the checks that
        // follow can only see what outlives the old screen.
        driver.controller.pause().stop().destroy();
        screen = driver.open(Audio525825.class);
    }

    // The options menu as the screen prepares it, with the current modes checked.
    private Menu preparedMenu() {
        // A MenuBuilder gives a real menu without an action bar. Create must come before prepare,
        // because prepare checks items that create adds.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void listsTheToneAndTheTracksOfItsPlaylistFile() {
        // Three rows: the tone the screen lists itself, then the two tracks its bundled .m3u
        // expands to, in file order.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Tone A4", adapter.getItem(0).title);
        assertEquals("Tone C5", adapter.getItem(1).title);
        assertEquals("Tone E5", adapter.getItem(2).title);
    }

    @Test
    public void tappingATrackPlaysIt() {
        // Row 1 is the second track, so both the service and the title view must show "Tone C5".
        driver.tapRow(1);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone C5", playing());
        assertEquals("Tone C5", text(R.id.track_title));
    }

    @Test
    public void pausesResumesAndStops() {
        driver.tapRow(0);
        // After a pause the play button must be visible, and after resuming the pause button must
        // be visible. Stop is reached only through the options menu.
        driver.tap(R.id.pause);
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        driver.tap(R.id.play);
        assertTrue(driver.audioService.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        driver.pickOption(R.id.stop);
        assertTrue(driver.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void stepsToTheNextAndPreviousTrack() {
        driver.tapRow(0);
        // Next from row 0 goes to row 1, and previous goes back to row 0.
        driver.tap(R.id.next);
        assertEquals("Tone C5", playing());
        driver.tap(R.id.prev);
        assertEquals("Tone A4", playing());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        // Every data source now reports a 125 000 ms duration, so a seek to 62 s falls inside the
        // track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125_000, 0));
        driver.tapRow(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would. settle then lets
        // the seek reach the player and the time view.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 62_000, true);
        driver.settle();
        // 62 000 ms is 62 s, which is 1 minute and 2 seconds, shown as "1:02".
        assertEquals("1:02", TimeFormatter.format(driver.audioService.getPosition()));
        assertEquals("1:02", text(R.id.time_current));
    }

    @Test
    public void showsTheProgressAndTheTimes() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125_000, 0));
        driver.tapRow(0);
        driver.play(61_000);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds, so progress and times use the
        // same unit.
        assertEquals(125_000, bar.getMax());
        assertTrue(bar.getProgress() > 60_000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
        // 125 000 ms is 125 s, which is 2 minutes and 5 seconds, shown as "2:05". No hour part
        // appears below one hour.
        assertEquals("2:05", text(R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptAcrossStarts() {
        // The menu offers repeat-all as its own entry. The indicator test below reaches ONE_TRACK
        // instead.
        driver.pickOption(R.id.shuffle_mode_on);
        driver.pickOption(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
        reopen();
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(preparedMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAreKeptAcrossStarts() {
        // One tap on each indicator: shuffle goes on, and repeat goes to ONE_TRACK, which also
        // shows the repeating-current-song toast.
        driver.tap(R.id.indicator_shuffle);
        driver.tap(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        reopen();
        assertTrue(preparedMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(preparedMenu().findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goesToTheCurrentTrack() {
        // Plays the third row, so the current track is at index 2.
        driver.tapRow(2);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A list one pixel high shows only its first row, so the first shown row tells which track
        // the list has scrolled to.
        list.setLayoutParams(new LinearLayout.LayoutParams(480, 1));
        list.scrollToPosition(0);
        assertEquals(0, firstShownRow(list));
        driver.pickOption(R.id.goto_current_track);
        assertEquals(2, firstShownRow(list));
    }

    // Lays the list out one pixel high (as the window does too), so it shows a single row.
    private static int firstShownRow(RecyclerView list) {
        // Measures and lays the list out again, so the layout manager works out its visible rows
        // from the latest scroll before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        driver.tapRow(0);
        // The playlist object is kept, so the test can check that refresh puts a new playlist in
        // place while keeping its contents and playback going.
        Playlist shown = driver.audioService.getPlaylist();
        driver.pickOption(R.id.refresh);
        assertNotSame(shown, driver.audioService.getPlaylist());
        assertEquals("Tone E5", driver.audioService.getPlaylist().getItem(2).title);
        assertTrue(driver.audioService.isPlaying());
    }

    @Test
    public void showsTheTrackInfoFromTheContextMenu() {
        // Every file-descriptor data source maps to the key "bundled", so the tags added below
        // apply to whichever asset the retriever opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "A above middle C");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuning fork");
        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("A above middle C", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tuning fork", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        // The description is not one of the tags added above, so the screen takes it from its own
        // track data.
        assertEquals("A 440 Hz tone, half a second", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] files = {"tone_a.wav", "tone_c.wav", "tone_e.wav"};
        // Row i is paired with entry i: row 0 becomes the ringtone, row 1 the notification sound
        // and row 2 the alarm. The bytes behind each new default URI must equal the matching
        // bundled asset.
        for (int i = 0; i < 3; i++) {
            driver.pickContextItem(i, entries[i]);
            // Both streams are closed at the end of each pass, even when the assertion fails.
            try (InputStream set = driver.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(driver.app, types[i]));
                 InputStream bundled = driver.app.getAssets().open(files[i])) {
                assertArrayEquals(bundled.readAllBytes(), set.readAllBytes());
            }
        }
    }

    @Test
    public void sharesATrackFromItsContextMenuAndThePlayingOneFromTheMenu() {
        // The context-menu share targets the row that was long-pressed, here row 1. The text is
        // "Listening to " followed by the track title.
        driver.pickContextItem(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone C5", shared.getStringExtra(Intent.EXTRA_TEXT));

        driver.tapRow(2);
        // The options-menu share targets the playing track, row 2, not a row that was
        // long-pressed.
        driver.pickOption(R.id.share);
        assertEquals("Listening to Tone E5", shadowOf(driver.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
