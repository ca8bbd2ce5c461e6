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
public class Audio525841Test {
    @Test
    public void playsTheFirstTrackAndShowsItsInfo() {
        ScreenDriver driver = new ScreenDriver();
        Audio525841 screen = driver.open(Audio525841.class);
        String title = screen.getResources().getStringArray(R.array.Audio525841_track_titles)[0];
        String description = screen.getResources().getStringArray(R.array.Audio525841_track_descriptions)[0];

        driver.tapRow(0);
        assertTrue(driver.audioService.isPlaying());
        assertEquals(title, driver.audioService.getCurrentItem().title);
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        driver.pickContextItem(0, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(description, ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        driver.close();
    }
}
