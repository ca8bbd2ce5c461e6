/*
 * Download requests arrive as intents. onStartCommand runs on the main thread for each request and
 * records any cancel time at once in a static map shared with the worker thread. onHandleIntent
 * then takes the queued requests one by one. A download writes into a ".part" file and checks that
 * map before it starts, after every buffer read and once more at the end. It renames the part file
 * onto the target only when the download finished without a cancel. A cancel intent queued behind
 * the downloads it stops clears its map entry when it reaches the worker, unless a newer cancel
 * has replaced it.
 */
package com.privator.med_abdelmutalib;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL into one file per request, one request at a time on a worker thread. Every
 * broadcast it sends carries the request's extras (the URI, the target path, the cache file name,
 * autoplay) so the cache service can tell which download it is about.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.privator.med_abdelmutalib.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.privator.med_abdelmutalib.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.privator.med_abdelmutalib.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_TIMESTAMP = "com.privator.med_abdelmutalib.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.privator.med_abdelmutalib.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.privator.med_abdelmutalib.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.privator.med_abdelmutalib.extra.UNACCEPTABLE_MIME_TYPES";

    // Progress is broadcast at most this often.
    private static final long PROGRESS_INTERVAL_MS = 500;

    // URI -> time of the last cancel request. Downloads asked for before that time are cancelled.
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so the download running on the worker thread sees it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // A cancel without a timestamp counts from the moment it arrives, so it stops
                // every download for the URI that was stamped no later than that moment.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed on and queued, so onHandleIntent reaches it only after
        // the downloads queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (fromUri == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download asked for before this cancel has been handled by now.
            Long time = cancelTimes.get(fromUri);
            // Example: a cancel stamped 1000 and then a newer one stamped 2000 for the same URI;
            // when the first reaches the worker, 2000 <= 1000 fails, so the entry stays for the
            // newer cancel. With no timestamp extra the default equals the stored time, so the
            // entry is removed.
            if (time != null && time <= intent.getLongExtra(EXTRA_TIMESTAMP, time)) {
                cancelTimes.remove(fromUri);
            }
            return;
        }
        download(intent, fromUri, intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    private boolean isCancelled(Intent intent, String fromUri) {
        Long time = cancelTimes.get(fromUri);
        // A request without a timestamp counts as 0, so any recorded cancel stops it. Example: a
        // cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
        return time != null && time >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent intent, String fromUri, String toPath) {
        if (toPath == null || toPath.length() == 0) {
            broadcast(BROADCAST_ERROR, intent, "No file to download " + fromUri + " to");
            return;
        }
        if (isCancelled(intent, fromUri)) {
            broadcast(BROADCAST_CANCELLED, intent, null);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            // Files are only ever renamed into place complete, so one that is there is done.
            broadcast(BROADCAST_DOWNLOADED, intent, null);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent, null);
        // Example: target "track.mp3" is written as "track.mp3.part", so the target never holds a
        // half-written file.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Nothing has been written yet on this path, so there is no part file to delete; the
            // finally block still disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(BROADCAST_ERROR, intent, "HTTP " + code + " for " + fromUri);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so the entries
                // of the unacceptable list must be lowercase and without parameters.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    broadcast(BROADCAST_ERROR, intent, "Unacceptable content type " + mimeType + " for " + fromUri);
                    return;
                }
            }
            // getContentLength gives -1 when the server sends no length, so progress broadcasts
            // can carry a total of -1.
            long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 makes the first buffer always broadcast progress; after that, at most
            // one broadcast goes out per 500 ms of wall time.
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel is checked before each write, so the bytes of the buffer that saw
                    // the cancel are dropped; the part file is deleted below.
                    if (isCancelled(intent, fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progressIntent = new Intent(BROADCAST_PROGRESS);
                        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        progressIntent.putExtras(intent);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A second check catches a cancel that came after the last buffer was read, so a
            // finished download is still discarded.
            if (isCancelled(intent, fromUri)) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent, null);
            } else if (file.exists() && !file.delete() || !partFile.renameTo(file)) {
                partFile.delete();
                broadcast(BROADCAST_ERROR, intent, "Unable to write " + toPath);
            } else {
                broadcast(BROADCAST_DOWNLOADED, intent, null);
            }
        } catch (IOException e) {
            // Any I/O failure, including one while closing the streams, removes the part file
            // before reporting the error.
            partFile.delete();
            broadcast(BROADCAST_ERROR, intent, e.toString());
        } finally {
            // This runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied in, and an error message is added under
        // EXTRA_ERROR_MESSAGE only when one is given.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
