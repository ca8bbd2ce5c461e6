package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio525843Test {
    @Test
    public void playsFirstTrackAndShowsItsInfo() {
        ScreenDriver driver = new ScreenDriver();
        Audio525843 screen = driver.open(Audio525843.class);

        driver.tapRow(0);
        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone A4", driver.audioService.getCurrentItem().title);
        assertEquals(driver.audioService.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone A4", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A 440 Hz tone, half a second", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        driver.close();
    }
}
