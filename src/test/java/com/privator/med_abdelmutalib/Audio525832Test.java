package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio525832Test {
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void close() {
        driver.close();
    }

    @Test
    public void opensFromStartScreenPlaysFirstTrackAndShowsItsInfo() {
        Audio525832 screen = driver.open(Audio525832.class);

        driver.tapRow(0);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone A4", driver.audioService.getCurrentItem().title);
        assertEquals("Tone A4", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A4", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 440 Hz tone, half a second",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
