package com.privator.med_abdelmutalib;

import android.os.Environment;

/**
 * What the track cache on external storage may do now: whether cached files may still count as
 * available offline (the storage can be read) and whether downloads may start or cached files be
 * deleted (the storage can be written).
 */
public class NetworkState {

    /**
     * True while the external storage can be read (mounted, also read-only).
     */
    public static boolean isCacheReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still lets cached files be read, so it counts here but not for
        // writing.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True while the external storage can be written (mounted read-write).
     */
    public static boolean isCacheWritable() {
        // Read-only, removed or unmounted storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
