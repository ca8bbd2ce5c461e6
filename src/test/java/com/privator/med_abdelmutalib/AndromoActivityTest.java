/*
 * Robolectric tests of a small AndromoActivity subclass that is set up the way the playlist
 * screens are. The first test builds the screen, reads the title back from its toolbar, inflates
 * the music-controls stub and looks up each control button. The second test checks Up navigation:
 * with a parent class that exists, Up starts that parent and finishes the screen; with a class
 * name that has no class behind it, Up is not handled and the screen stays open. The parent comes
 * from a static field that each test sets before building a screen and resets to MainActivity when
 * it is done.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A screen as the playlist screens are built, with a parent chosen by the test. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so a test can choose the parent before Robolectric creates the screen. The value
         * outlives the test that set it, which is why the Up test puts MainActivity back at its
         * end.
         */
        static String parent = "com.privator.med_abdelmutalib.MainActivity";

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first test expects the toolbar to show exactly this string.
            setToolbarTitle(R.string.Audio525826_activity_title);
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        /**
         * Reachability depends on the style name passed in. The Up test shows that the same screen
         * counts as reachable with "material" but not with "dashboard".
         */
        @Override protected boolean isParentReachable() { return new ActivityHelper().isParentReachable(this, "material"); }
        /**
         * Read each time the screen asks for its parents, so the current value of the static field
         * decides where Up goes.
         */
        @Override public String[] getParentClassNamesArray() { return new String[]{parent}; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return null; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected void onToolbarSwatchReady(int themeColor, int systemColor) { }
    }

    @Test
    public void screenLayoutInflatesWithToolbarTitleAndMusicControls() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio525826_activity_title), toolbar.getTitle().toString());

        // The stub and the root of the layout it inflates share the music_controls id.
        ViewStub stub = (ViewStub) screen.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // With NO_ID the inflated view keeps the id from its own layout. The view then takes the
        // stub's place, so the lookup below finds the LinearLayout, not the stub.
        stub.setInflatedId(ViewStub.NO_ID);
        stub.inflate();
        assertNotNull((LinearLayout) screen.findViewById(R.id.music_controls));
        // Each of the six controls must be an ImageButton; a wrong view type fails the cast and a
        // missing one fails assertNotNull.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertNotNull((ImageButton) screen.findViewById(id));
        }
    }

    @Test
    public void upGoesToADeclaredParentOnly() {
        // Set before building the screen, because the screen reads the field while it handles Up.
        Screen.parent = "com.privator.med_abdelmutalib.MainActivity";
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.isParentReachable());
        assertFalse(new AndromoActivity.ActivityHelper().isParentReachable(screen, "dashboard"));
        // Pressing home returns true only when Up is handled. Handling it starts the parent named
        // in the field and finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A name with no class behind it makes the parent unreachable, so home is not handled and
        // the screen is not finished.
        Screen.parent = "com.privator.med_abdelmutalib.NoSuchScreen";
        Screen orphan = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(orphan.isParentReachable());
        assertFalse(orphan.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertFalse(orphan.isFinishing());
        // Puts back the default, because the static field stays in place for later tests.
        Screen.parent = "com.privator.med_abdelmutalib.MainActivity";
    }
}
