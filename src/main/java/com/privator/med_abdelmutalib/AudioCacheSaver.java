package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index registered under a file name (AudioCacheService.registerCache) to that
 * file in the app's private files, then broadcasts SAVED, CANCELLED (nothing registered under the
 * name) or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.ERROR";

    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cache service starts the saver as a foreground service, so it must show its
        // notification at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
        String filename = intent != null ? intent.getStringExtra(AudioCacheService.EXTRA_FILENAME) : null;
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        String action;
        // Nothing registered under the name gives CANCELLED, and no file is written.
        if (cacheMap == null) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                writeCache(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        // Removed before the broadcast on each of the three outcomes.
        stopForeground(true);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes through a temporary file, so a failed save leaves the last saved index in place.
     */
    static void writeCache(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        File file = context.getFileStreamPath(filename);
        // For example, "index" is written as "index.tmp" first.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            cacheMap.writeTo(out);
        } finally {
            // Closed even when writeTo throws. The temp file then stays behind and the saved index
            // is untouched.
            out.close();
        }
        // When the rename fails, the temp file is removed and the previous index is left as it
        // was.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
