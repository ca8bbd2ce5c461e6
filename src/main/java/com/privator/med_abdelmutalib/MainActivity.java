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
    static final int[] SCREENS = {25, 26, 27, 29, 30, 32, 33, 35, 36, 38, 39, 40, 41, 43, 46};
    static final int[] TITLES = {R.string.Audio525825_activity_title, R.string.Audio525826_activity_title,
            R.string.Audio525827_activity_title, R.string.Audio525829_activity_title, R.string.Audio525830_activity_title,
            R.string.Audio525832_activity_title, R.string.Audio525833_activity_title, R.string.Audio525835_activity_title,
            R.string.Audio525836_activity_title, R.string.Audio525838_activity_title, R.string.Audio525839_activity_title,
            R.string.Audio525840_activity_title, R.string.Audio525841_activity_title, R.string.Audio525843_activity_title,
            R.string.Audio525846_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            String title = getString(TITLES[i]);
            titles[i] = screenClass(i) != null ? title : getString(R.string.screen_not_in_build, title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private Class<?> screenClass(int position) {
        try {
            return Class.forName(getPackageName() + ".Audio5258" + SCREENS[position]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Class<?> screen = screenClass(position);
        if (screen != null) {
            startActivity(new Intent(this, screen));
        }
    }
}
