package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.privator.med_abdelmutalib.CacheItem.CacheState;

import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the current one: the map registered
 * under the file name, else the saved file, else a new index. The item gets the downloaded file
 * and is flagged DOWNLOADED, and the index is saved. Broadcasts SAVED, CANCELLED (the request
 * lacks its file name, key or path) or ERROR with all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.privator.med_abdelmutalib.AudioCacheUpdater.action.SET_DOWNLOADED";

    public static final String BROADCAST_SAVED = "com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.privator.med_abdelmutalib.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.privator.med_abdelmutalib.extra.KEY";
    public static final String EXTRA_PATH = "com.privator.med_abdelmutalib.extra.PATH";

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no request to answer, so nothing is saved and nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so the notification must come at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build());
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String action;
        // The action must match and all three extras must be non-empty; otherwise the index is
        // left untouched and CANCELLED is sent.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) || filename == null || filename.length() == 0
                || key == null || key.length() == 0 || path == null || path.length() == 0) {
            action = BROADCAST_CANCELLED;
        } else {
            try {
                // The map already registered under this file name comes first, so its other
                // entries are written back as they stand.
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap == null) {
                    // Without a saved file, a new index of the default size is started.
                    cacheMap = getFileStreamPath(filename).exists()
                            ? AudioCacheLoader.readCache(this, filename)
                            : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                // All three changes are made before the single write, so the saved file holds the
                // item fully updated.
                cacheMap.setPath(key, path);
                cacheMap.setFlag(key, true);
                cacheMap.setState(key, CacheState.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, cacheMap);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // Reading or writing the index failed; receivers learn it only through ERROR.
                action = BROADCAST_ERROR;
            }
        }
        // The notification goes away whatever the outcome, before the result is sent.
        stopForeground(true);
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All the request's extras are copied, so receivers can match the answer to their key and
        // path.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
