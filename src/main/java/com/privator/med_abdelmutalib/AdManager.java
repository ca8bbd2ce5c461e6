package com.privator.med_abdelmutalib;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not have: it shows no ad and fetches
 * nothing, so the screens' ad layout stays empty.
 */
public class AdManager {

    /**
     * Does nothing, so adLayout keeps whatever the layout gives it.
     */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Does nothing.
     */
    public static void refresh() {
    }
}
