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
public class Audio525826Test {
    private final ScreenDriver driver = new ScreenDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void playsTheFirstTrackAndShowsItsInfo() {
        Audio525826 screen = driver.open(Audio525826.class);
        String title = screen.getResources().getStringArray(R.array.Audio525826_track_titles)[0];

        driver.tapRow(0);
        assertEquals(AudioService.PlaybackState.Playing, driver.audioService.getState());
        assertEquals(title, driver.audioService.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(screen.getResources().getStringArray(R.array.Audio525826_track_descriptions)[0],
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
