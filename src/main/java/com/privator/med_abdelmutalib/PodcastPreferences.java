/*
 * Reads the chosen player type from the app's default preferences, or STREAM when none is stored.
 */
package com.privator.med_abdelmutalib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {

    static final String PLAYER_TYPE = "com.privator.med_abdelmutalib.PodcastPreferences.PLAYER_TYPE";

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // A stored name matching no PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
