/*
 * Loads the cache index off the main thread, handling one queued request at a time as
 * IntentService does, and reports the outcome only through a local broadcast. The static readCache
 * does the reading and can be called without the service.
 */
package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache index file written by AudioCacheSaver, registers the map under the file name with
 * AudioCacheService.registerCache and then broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * The broadcasts carry the file name and the merge-and-delete flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request without any broadcast.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action;
        // A missing file is reported without attempting a read.
        if (!getFileStreamPath(filename).exists()) {
            action = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // The map is registered only after readCache returns; a wrong version, an unknown
                // state or a truncated file throws IOException, and then nothing is registered.
                AudioCacheService.registerCache(filename, readCache(this, filename));
                action = BROADCAST_LOADED;
            } catch (IOException e) {
                action = BROADCAST_ERROR;
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is echoed back as received, or false when the request did not carry it.
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    static AudioCacheMap readCache(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // No delete listener: when the file holds more entries than defaultCacheSize, readFrom's
        // putAll evicts the oldest and deletes their files, if present, without telling anyone.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            cacheMap.readFrom(in);
        } finally {
            in.close();
        }
        return cacheMap;
    }
}
