/*
 * Keeps an in-memory map of audio items keyed by source URI, with one map current at a time, and
 * coordinates four helper services: FileDownloader fetches files, AudioCacheSaver writes a map,
 * AudioCacheLoader reads one back, and AudioCacheUpdater records downloads that belong to a map
 * which is no longer current. Requests arrive either as calls on a bound instance or as start
 * intents. Results come back as local broadcasts, which four inner receivers turn into state
 * changes on the current map and into this service's own broadcasts for clients. A counter of
 * active downloads keeps the service in the foreground with a progress notification; when it
 * reaches zero, the map is saved if it changed and the notification is removed. Saver and loader
 * runs are tracked by file name so that replies for another name are ignored.
 */
package com.privator.med_abdelmutalib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.privator.med_abdelmutalib.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands clients a ServiceBinder around this instance, so bound callers use the public
 * methods below directly instead of going through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheConnectionHolder {
    /**
     * onStartCommand dispatches on these actions. ACTION_START only brings the service up, and
     * ACTION_SET_ITEM is accepted but does nothing.
     */
    public static final String ACTION_START = "com.privator.med_abdelmutalib.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.privator.med_abdelmutalib.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.privator.med_abdelmutalib.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.privator.med_abdelmutalib.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.privator.med_abdelmutalib.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.privator.med_abdelmutalib.AudioCache.action.DELETE";

    /**
     * All of these go out through the LocalBroadcastManager, so only receivers registered in this
     * process see them. BROADCAST_STATUS_CHANGE comes from broadcastListener, while the others
     * come from the broadcast helpers and the receivers below.
     */
    public static final String BROADCAST_DOWNLOADED = "com.privator.med_abdelmutalib.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.privator.med_abdelmutalib.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.privator.med_abdelmutalib.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.privator.med_abdelmutalib.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.privator.med_abdelmutalib.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.privator.med_abdelmutalib.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.privator.med_abdelmutalib.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.privator.med_abdelmutalib.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.privator.med_abdelmutalib.AudioCache.broadcast.ERROR";

    /**
     * The same keys are used in the requests to the helper services and in their replies. For
     * example, downloadItem puts EXTRA_FROM_URI and EXTRA_TO_PATH in the FileDownloader request,
     * and FileDownloaderReceiver reads the same keys back.
     */
    public static final String EXTRA_FILENAME = "com.privator.med_abdelmutalib.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.privator.med_abdelmutalib.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI = "com.privator.med_abdelmutalib.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.privator.med_abdelmutalib.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.privator.med_abdelmutalib.extra.ACCEPT_HEADER";
    public static final String EXTRA_STATUS = "com.privator.med_abdelmutalib.extra.STATUS";
    public static final String EXTRA_FILE = "com.privator.med_abdelmutalib.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.privator.med_abdelmutalib.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.privator.med_abdelmutalib.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUTOPLAY = "com.privator.med_abdelmutalib.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.privator.med_abdelmutalib.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.privator.med_abdelmutalib.extra.OVERWRITE";

    /**
     * Passed as the first constructor argument of each fresh AudioCacheMap built by switchCache
     * and onCreate. The constructor call in the service constructor uses the same literal
     * directly.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate. Every broadcast helper and broadcastListener send through it, so nothing
     * may be broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * URIs handed to FileDownloader whose outcome has not been handled yet. The field is null
     * rather than empty when nothing is pending: each removal site sets it back to null once the
     * set empties, and isQueued treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * The map that every item getter and setter acts on. switchCache and a merge-and-delete load
     * replace it, onDestroy sets it to null, and the public methods therefore check it for null.
     */
    private AudioCacheMap currentCache;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised once per queued download in showForegroundNotification and lowered once per finished,
     * cancelled or failed download that counts. It is clamped at zero, and reaching zero triggers
     * the save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds compared by hasChangesSinceSave. lastChangeTime moves on each
     * reported status change and after loads; lastSaveTime moves only when the saver reports SAVED
     * for savingFileName.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * currentFileName is the name under which currentCache is registered and saved; it stays empty
     * until a cache is selected. savingFileName and loadingFileName name the saver or loader run
     * in progress and make a second start for the same name a no-op until the matching receiver
     * clears them.
     */
    private String currentFileName = "";
    private String savingFileName;
    private String loadingFileName;
    /**
     * When this is non-empty as a saver run ends (saved, cancelled or failed), the loader is
     * started for it, so a load waiting here always runs after the save.
     */
    private String pendingFileName = "";
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Static, so it is shared by every instance of this class in the process and outlives any
     * single service instance. It is created lazily as a ConcurrentHashMap and maps cache file
     * names to map instances.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * broadcastListener is installed as statusListener on whichever map becomes current. After it
     * broadcasts a change, clientListener is also called with the same change if it is set.
     */
    private StatusListener broadcastListener;
    private StatusListener clientListener;

    private void showForegroundNotification(Notification notification) {
        // Every call counts one download handed to the downloader. The downloader and updater
        // receivers are what decrement it.
        ++activeDownloads;
        // Uses the same notification id that the PROGRESS handler later passes to notify, so
        // progress updates replace this foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The listeners and an initial map are built here, before onCreate, so currentCache is never
     * null when onCreate runs. onCreate replaces it only when it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(String fileName, String path, boolean success) {
                // A successful delete is reported with the file name in EXTRA_FROM_URI and the
                // path in EXTRA_TO_PATH. A failure becomes an error broadcast whose message is the
                // localized text naming the path.
                if (success) {
                    broadcastDeleted(fileName, path);
                } else {
                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        currentCache = new AudioCacheMap(1024, deleteListener);
        broadcastListener = new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheState state) {
                // The change time is recorded before anything is sent, so a saveCacheIfChanged
                // that runs later sees lastChangeTime ahead of lastSaveTime and writes the map.
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, state.name());
                intent.putExtra(EXTRA_FILE, fileName);
                localBroadcastManager.sendBroadcast(intent);
                if (clientListener != null) {
                    clientListener.onStatusChanged(fileName, state);
                }
            }
        };
    }

    /**
     * Null or empty names are ignored. A null map removes the entry, so this method also
     * unregisters: registerCache("a", null) drops whatever was stored under "a". A second call
     * with the same name replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap){
        if (filename != null && filename.length() > 0){
            if (cacheRegistry == null){
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null){
                if (cacheMap != null){
                    cacheRegistry.put(filename, cacheMap);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything was ever registered. switchCache
     * reads null as "not in memory yet" and starts the loader.
     */
    public static AudioCacheMap getCache(String filename){
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheRegistry != null){
            cache = cacheRegistry.get(filename);
        }
        return cache;
    }

    /**
     * Stores a true flag under "notfound_" plus the name in the private preferences file
     * "AudioCacheService". apply writes asynchronously. mergeAndDeleteCache consults the flag
     * through isNotFound and skips names so marked, and the shown code never sets the flag back to
     * false.
     */
    private static void markNotFound(Context context, String filename){
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + String.valueOf(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A request for the name already being saved is dropped, not queued, until
     * AudioCacheSaverReceiver clears savingFileName on SAVED, CANCELLED or ERROR.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
     * startService below that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap){
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)){
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name. The map itself is reachable by that name
            // through the registry, so registration comes before the saver is started.
            registerCache(filename, cacheMap);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * As with the saver, a second request for the name already loading does nothing.
     * loadingFileName is cleared by AudioCacheLoaderReceiver on LOADED for the current name, on
     * CANCELLED, and on FILE_NOT_FOUND or ERROR for a plain load.
     */
    final void startLoader(String filename){
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)){
                pendingFileName = "";
            }
        }
    }

    /**
     * If no map is registered under this name, a fresh map becomes current immediately and is
     * filled by the loader. Otherwise the registered map is reused and gets this service's
     * listeners. When merge is true, entries from the previous current map are merged into it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // The old map is kept in a local variable before currentCache is overwritten, because
            // the merge below still has to read it.
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = broadcastListener;
            // When merge is true the previous map's entries come along here too, so downloads
            // still running for them are recognised when they finish.
            if (merge && previousCache != null) {
                currentCache.mergeFrom(previousCache);
            }
            // The fresh map is registered before the loader starts. When LOADED later arrives for
            // this same name, the loader receiver calls switchCache again, and getCache then
            // returns a registered map, so that call takes the else branch.
            registerCache(filename, currentCache);
            startLoader(filename);
        } else {
            // Both listeners are re-attached, so that status changes and deletes on a map reached
            // through the registry are broadcast by this service, just as they are for a freshly
            // built map.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = broadcastListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already the current one.
            if (merge && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns false for a null or empty name, and for any name that markNotFound has never
     * flagged.
     */
    private static boolean isNotFound(Context context, String filename){
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + String.valueOf(filename), false);
            }
        }
        return notFound;
    }

    /**
     * Runs when the active download count reaches zero and in onDestroy. The map is written under
     * currentFileName, so while no file is selected the name is empty and startSaver does nothing.
     */
    private void saveCacheIfChanged() {
        if (hasChangesSinceSave()){
            long now = System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Sent by the DOWNLOADED handler when the item belongs to the current map, and by the updater
     * receiver when a forwarded download has been recorded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by downloadItem instead of starting a download when the item is flagged downloaded and
     * its file still exists, and overwrite is false.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The current map is registered again under its name before saving, so the registry holds the
     * map that selectCache is about to replace. The saver also finds it there by name.
     */
    private void saveCurrentCache(){
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Example: a change at 1000 and SAVED received at 1500 give false. A further status change at
     * 2000 makes this true until the next SAVED.
     */
    private boolean hasChangesSinceSave(){
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so text and progress set on it by one call remain until another call
     * overrides them; downloadItem resets the text to empty. The channel id "audio_cache" matches
     * the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map written is always currentCache, whatever name is given. ACTION_SAVE_CACHE with
     * another name therefore writes the current map under that name.
     */
    private void saveCache(String filename){
        startSaver(filename, currentCache);
    }

    /**
     * ArraySet keeps one entry per URI, so a DOWNLOADING broadcast for a URI already added by
     * downloadItem leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri){
        if (pendingDownloads == null){
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE. It is used when the reply being
     * handled gave no message, or names a save or load rather than an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failed deletes, with the item in EXTRA_FILE and localized text in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current name and after a merge-and-delete load. In both cases
     * lastChangeTime is bumped just before, so the result gets saved later.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports CANCELLED for the name this service is waiting on.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each FileDownloader reply carries the cache file name its request was made under.
     * activeCache is true when that name equals currentFileName. Replies for other names are still
     * acted on when the URI is present in the current map or is still queued.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.privator.med_abdelmutalib.extra.AUDIO_CACHE_FILENAME");
            boolean activeCache = filename != null && filename.equals(currentFileName);
            // This check is not chained with the DOWNLOADED one, but the two actions differ, so at
            // most one of them runs. The URI is added to pending again, which is a no-op when
            // downloadItem already queued it, and the event is re-broadcast to clients.
            if ("com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (activeCache || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCache.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // The downloaded flag is set before the state change, so listeners reacting to
            // DOWNLOADED already find the item flagged.
            if ("com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (activeCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        // The autoplay PendingIntent is sent only here, for items of the current
                        // map. A PendingIntent that was cancelled meanwhile is skipped silently.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                    // Nothing to do
                                }
                            }
                        }
                        // This must be computed before the URI leaves pendingDownloads; after the
                        // removal, isQueued would return false and the counter would never be
                        // lowered.
                        boolean isActive = activeCache || isQueued(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Example: two queued downloads give a count of 2. The first DOWNLOADED
                        // lowers it to 1 and the service stays in the foreground. The second
                        // lowers it to 0, which saves the map if it changed and removes the
                        // notification through stopForeground(true).
                        if (isActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This block can run in addition to the one above, when the URI is also in the
                    // current map. The updater is asked to record the result in the map named by
                    // the reply, and its outcome arrives at AudioCacheUpdaterReceiver.
                    if (!activeCache) {
                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.privator.med_abdelmutalib.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the original extras lets the autoplay flag and
                                // PendingIntent travel with the request. The three puts that
                                // follow then set the name, key and path on top of them.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.privator.med_abdelmutalib.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.privator.med_abdelmutalib.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.privator.med_abdelmutalib.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.privator.med_abdelmutalib.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (activeCache || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.privator.med_abdelmutalib.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.privator.med_abdelmutalib.extra.TOTAL_BYTES", 0);
                    String message = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        message = toPath;
                        int p = message.lastIndexOf('/');
                        if (p < 0) {
                            p = message.lastIndexOf('\\');
                        }
                        if (p >= 0) {
                            message = message.substring(p + 1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(message)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the existing notification is
                    // updated in place and the service stays in the foreground.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.privator.med_abdelmutalib.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (activeCache || currentCache.contains(fromUri) || isQueued(fromUri))) {
                    if (activeCache || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheState.CANCELLED);
                    }

                    if (activeCache || isQueued(fromUri)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.privator.med_abdelmutalib.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (activeCache || currentCache.contains(fromUri) || isQueued(fromUri))) {
                    if (activeCache || currentCache.contains(fromUri)) {
                        currentCache.setState(fromUri, CacheState.ERROR);
                    }
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As in broadcastErrorMessage, the message goes in EXTRA_ERROR_MESSAGE and
                        // the item in EXTRA_FILE.
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (activeCache || isQueued(fromUri)){
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies are acted on only when their name equals savingFileName, so a reply for an older run
     * is ignored. SAVED, CANCELLED and ERROR all clear savingFileName and start any waiting load;
     * only SAVED moves lastSaveTime and sends BROADCAST_SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0){
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Loads started by mergeAndDeleteCache carry EXTRA_MERGE_AND_DELETE, and loads started by
     * startLoader do not. Each action below branches on that flag, and only plain loads touch
     * loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0){
                    // Example: with "a" current, mergeAndDeleteCache("b") loads "b". The
                    // registered map for "b" receives a's entries, becomes current and is
                    // registered under "a". The file "b" is then deleted, flagged not-found and
                    // removed from the registry, so its contents live on under "a" only.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete){
                        if (filename.length() > 0 && !filename.equals(currentFileName)){
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteListener = deleteListener;
                                    cacheMap.statusListener = broadcastListener;
                                    if (cacheMap != currentCache && currentCache != null) {
                                        cacheMap.mergeFrom(currentCache);
                                    }
                                    currentCache = cacheMap;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs on a FileDeleteTask, and the
                                // name is flagged not-found whether or not the file existed.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // the result of deleting the merged file is ignored
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Marking a change makes the next saveCacheIfChanged write the
                                // merged map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain LOADED is used only while its name is still current. switchCache
                        // with merge then makes the registered map current and merges into it
                        // whatever the map current at that moment holds, such as downloads started
                        // while the load ran.
                        if (filename.equals(currentFileName)){
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)){
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)){
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete){
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of downloads forwarded to AudioCacheUpdater, where the key is the source
     * URI. SAVED always leads to BROADCAST_DOWNLOADED. The active count and pending set change
     * only when the key is still queued, so each download is counted down once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.privator.med_abdelmutalib.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.privator.med_abdelmutalib.extra.PATH");
                    boolean auto_play = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                    if (auto_play) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                                // Nothing to do
                            }
                        }
                    }
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.privator.med_abdelmutalib.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.privator.med_abdelmutalib.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * filename must be non-null, because its length is read first. The same name does nothing.
     * With no name selected yet, the switch merges, so items added before any selection carry
     * over. Otherwise the current map is saved before a switch that does not merge.
     */
    public final void selectCache(String filename){
        if (filename.length() > 0){
            if (currentCache != null) {
                if (filename.equals(currentFileName)){
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0){
                    switchCache(filename, true);
                    return;
                }
                saveCurrentCache();
            }
            switchCache(filename, false);
        }
    }

    /**
     * Skipped for the current name and for names flagged by markNotFound. The loader runs without
     * startLoader, so loadingFileName is untouched and a plain load can run alongside; the result
     * arrives as LOADED with EXTRA_MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String filename){
        if (filename.length() > 0 && !isNotFound(AudioCacheService.this, filename)){
            if (!filename.equals(currentFileName)){
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Each of these setters does nothing when currentCache is null, as after onDestroy.
     */
    public final void setItemFlag(String fromUri, boolean downloaded_flag) {
        if (currentCache != null) {
            currentCache.setFlag(fromUri, downloaded_flag);
        }
    }

    public final void setItemSize(String fromUri, int dataSize) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, dataSize);
        }
    }

    public final void setItemState(String fromUri, CacheState newState) {
        if (currentCache != null) {
            currentCache.setState(fromUri, newState);
        }
    }

    public final void setItemSizeAndState(String fromUri, int dataSize, CacheState newState) {
        if (currentCache != null) {
            currentCache.setSizeAndState(fromUri, dataSize, newState);
        }
    }

    /**
     * False for a null URI and whenever the pending set is null.
     */
    final boolean isQueued(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download with the cached-copy check on, no autoplay and no PendingIntent.
     */
    public final boolean download(String fromUri) {
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already queued, when a flagged item's file still exists, and
     * when a new download was started. Returns false with no current map, a null or empty URI, or
     * a cache that cannot be written. A flagged item whose file is gone is downloaded again.
     */
    public final boolean downloadItem(final String fromUri, boolean overwrite, final boolean autoPlay, final PendingIntent pendingIntent) {
        if (isQueued(fromUri)) {
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && currentCache.isDownloaded(fromUri)) {
                final String toPath = currentCache.getFilePath(fromUri);
                if (new File(toPath).exists()){
                    currentCache.setState(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // The count is raised before FileDownloader is started, so the decrement from its
            // reply always has a matching increment.
            if (NetworkState.isCacheWritable()){
                // The notification is shown and counted only for a download that is really queued.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("").build());
                currentCache.setState(fromUri, CacheState.QUEUED);
                // The directory is created first because the temporary path lies inside it. The
                // result of mkdirs is not checked, and EXTRA_TO_PATH is read back with getFilePath
                // after setPath.
                File file = new File(currentCache.getDirectory());
                file.mkdirs();
                String path = currentCache.createTempPath(fromUri);
                currentCache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(fromUri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Replies carry this name back and FileDownloaderReceiver compares it with
                // currentFileName. Before any selection both are empty, so such replies still
                // count as belonging to the current map.
                intent.putExtra("com.privator.med_abdelmutalib.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.privator.med_abdelmutalib.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                }
                // The overwrite parameter only decides whether the cached-copy check above is
                // skipped; the downloader itself is always sent false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                // Passes text/html to the downloader under the unacceptable MIME types extra.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.privator.med_abdelmutalib.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * A cancel is sent only for items whose state is QUEUED or DOWNLOADING. The outcome comes back
     * as a CANCELLED reply to FileDownloaderReceiver, which updates the state and the active
     * count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = currentCache.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.privator.med_abdelmutalib.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.privator.med_abdelmutalib.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.privator.med_abdelmutalib.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Deletion is allowed only while the cache can be written, and only for items flagged as downloaded. It then
     * returns true even when the path is empty or the delete later fails. The file is removed on a
     * background task, and the callback updates state and broadcasts.
     */
    public final boolean deleteItem(final String fromUri) {
        final String toPath;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isCacheWritable()){
                if (currentCache.isDownloaded(fromUri)) {
                    toPath = currentCache.getFilePath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        // When the file is already gone, the flag and state are reset at once and
                        // no BROADCAST_DELETED is sent.
                        if (new File(toPath).exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    // The callback runs after the background delete and uses
                                    // whichever map is current at that time.
                                    if (success) {
                                        currentCache.setFlag(fromUri, false);
                                        currentCache.setState(fromUri, CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        } else {
                            currentCache.setFlag(fromUri, false);
                            currentCache.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true; // in any case return true
                }
            }
        }
        return false;
    }

    /**
     * With no current map, these getters return CacheItem.empty(), false or an empty string, so
     * callers need no null checks.
     */
    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.contains(fromUri);
    }

    public final boolean isDownloaded(String fromUri) {
        return currentCache != null && currentCache.isDownloaded(fromUri);
    }

    public final String getFilePath(String fromUri) {
        return currentCache != null ? currentCache.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return currentCache != null ? currentCache.getFileName(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * A new binder is returned on each bind. onUnbind returns true, so Android calls onRebind when
     * clients bind again after all of them had unbound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(AudioCacheService.this);
    }

    /**
     * On API 26 and later, the low-importance "audio_cache" channel is created before any
     * notification is built. Each receiver is registered only if its field is null, and the saving
     * and loading names are reset as their receivers are registered, so stale names from before
     * cannot block a run.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter intentFilter;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentCache.statusListener = broadcastListener;
        if (fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter("com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.privator.med_abdelmutalib.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.privator.med_abdelmutalib.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.privator.med_abdelmutalib.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null){
            intentFilter = new IntentFilter("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null){
            intentFilter = new IntentFilter("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null){
            intentFilter = new IntentFilter("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.privator.med_abdelmutalib.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * START_NOT_STICKY means Android does not recreate the service with a new start after killing
     * it. For SAVE_CACHE and LOAD_CACHE, a missing or empty name falls back to currentFileName,
     * and SAVE_CACHE with EXTRA_ONLY_IF_CHANGED saves only when hasChangesSinceSave is true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)){
            // do nothing, just start service
        } else if (action.equals(ACTION_SAVE_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0){
                filename = currentFileName;
            }
            boolean only_if_changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!only_if_changed || hasChangesSinceSave()){
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)){
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0){
                filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals(ACTION_SET_ITEM)){
            // ignored
        } else if (action.equals(ACTION_DOWNLOAD)){
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            downloadItem(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)){
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so replies from helpers that are still running no longer
     * reach this instance. Then a changed map is saved, and its listeners are detached because the
     * static registry can keep the map alive after this service is gone.
     */
    @Override
    public void onDestroy(){
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null){
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null){
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCacheIfChanged();
        if (currentCache != null){
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Returning true asks Android to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
