/*
 * The app opens on a list of playlist screen titles, and tapping a row starts the screen at the
 * same position. SCREENS and TITLES are parallel arrays: the title string at index i names the
 * screen class at index i. Both arrays must keep the same length and order.
 */
package com.privator.med_abdelmutalib;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the playlist screens by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    static final Class<?>[] SCREENS = {Audio525825.class, Audio525826.class, Audio525827.class, Audio525829.class,
            Audio525830.class, Audio525832.class, Audio525833.class, Audio525835.class, Audio525836.class,
            Audio525838.class, Audio525839.class, Audio525840.class, Audio525841.class, Audio525843.class,
            Audio525846.class};
    /**
     * Each entry must be at the same index as its screen in SCREENS, or a row opens the wrong
     * screen.
     */
    static final int[] TITLES = {R.string.Audio525825_activity_title, R.string.Audio525826_activity_title,
            R.string.Audio525827_activity_title, R.string.Audio525829_activity_title, R.string.Audio525830_activity_title,
            R.string.Audio525832_activity_title, R.string.Audio525833_activity_title, R.string.Audio525835_activity_title,
            R.string.Audio525836_activity_title, R.string.Audio525838_activity_title, R.string.Audio525839_activity_title,
            R.string.Audio525840_activity_title, R.string.Audio525841_activity_title, R.string.Audio525843_activity_title,
            R.string.Audio525846_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows come from TITLES alone, so the list has as many rows as TITLES has entries.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes SCREENS directly, which relies on both arrays matching.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
