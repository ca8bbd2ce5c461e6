/*
 * Runs the same check on fourteen screens, one test each: open the screen through ScreenDriver
 * from the start screen, tap the first row, then open the track info context item. The expected
 * title and description come from the screen's own string arrays, looked up by a name built from
 * its class. tearDown closes the driver after every test, so no screen stays registered to answer
 * the next test's broadcasts.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each playlist screen opened from the start screen as a user would: it plays its first track and
 * shows that track's info. (Audio525825Test runs every job of a screen through Audio525825.)
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets a fresh driver.
     */
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    private void playsTheFirstTrackAndShowsItsInfo(Class<? extends Activity> type) {
        Activity screen = driver.open(type);
        Resources resources = screen.getResources();
        // For Audio525826 this gives Audio525826_track_, so the lookups below read
        // Audio525826_track_titles and Audio525826_track_descriptions.
        String prefix = type.getSimpleName() + "_track_";
        // getIdentifier returns 0 when no such array exists, and getStringArray then throws, so a
        // screen without the arrays fails here.
        String title = resources.getStringArray(resources.getIdentifier(prefix + "titles", "array", screen.getPackageName()))[0];
        String description = resources.getStringArray(resources.getIdentifier(prefix + "descriptions", "array", screen.getPackageName()))[0];

        driver.tapRow(0);
        // Tapping row 0 must start playback in the AudioService the driver bound; the title is
        // then checked both in the service and on the screen.
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getState());
        assertEquals(title, driver.audioService.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        // The latest dialog is taken as the track info dialog, so any other dialog shown after it
        // would be checked instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void audio525826() {
        playsTheFirstTrackAndShowsItsInfo(Audio525826.class);
    }

    @Test
    public void audio525827() {
        playsTheFirstTrackAndShowsItsInfo(Audio525827.class);
    }

    @Test
    public void audio525829() {
        playsTheFirstTrackAndShowsItsInfo(Audio525829.class);
    }

    @Test
    public void audio525830() {
        playsTheFirstTrackAndShowsItsInfo(Audio525830.class);
    }

    @Test
    public void audio525832() {
        playsTheFirstTrackAndShowsItsInfo(Audio525832.class);
    }

    @Test
    public void audio525833() {
        playsTheFirstTrackAndShowsItsInfo(Audio525833.class);
    }

    @Test
    public void audio525835() {
        playsTheFirstTrackAndShowsItsInfo(Audio525835.class);
    }

    @Test
    public void audio525836() {
        playsTheFirstTrackAndShowsItsInfo(Audio525836.class);
    }

    @Test
    public void audio525838() {
        playsTheFirstTrackAndShowsItsInfo(Audio525838.class);
    }

    @Test
    public void audio525839() {
        playsTheFirstTrackAndShowsItsInfo(Audio525839.class);
    }

    @Test
    public void audio525840() {
        playsTheFirstTrackAndShowsItsInfo(Audio525840.class);
    }

    @Test
    public void audio525841() {
        playsTheFirstTrackAndShowsItsInfo(Audio525841.class);
    }

    @Test
    public void audio525843() {
        playsTheFirstTrackAndShowsItsInfo(Audio525843.class);
    }

    @Test
    public void audio525846() {
        playsTheFirstTrackAndShowsItsInfo(Audio525846.class);
    }
}
