package com.privator.med_abdelmutalib;

import android.content.Context;

/**
 * The app's name, shown in the "listening to" text when a track gives none.
 */
public class AppInfo {

    /**
     * The string resource of the app's label in the manifest.
     */
    public static int getAppNameId(Context context) {
        // labelRes is 0 when the manifest label is plain text rather than a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
