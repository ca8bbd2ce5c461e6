/*
 * Opens the start screen under Robolectric and checks that its list adapter holds one row for each
 * of the first fifteen MainActivity.TITLES entries. Each row item equals the resolved string of
 * that title resource.
 */
package com.privator.med_abdelmutalib;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheFifteenScreensByTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListAdapter adapter = activity.getListView().getAdapter();
        assertEquals(15, adapter.getCount());
        for (int i = 0; i < 15; i++) {
            assertEquals(activity.getString(MainActivity.TITLES[i]), adapter.getItem(i));
        }
    }
}
