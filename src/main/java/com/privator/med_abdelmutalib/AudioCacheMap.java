package com.privator.med_abdelmutalib;

import android.os.Environment;

import com.privator.med_abdelmutalib.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache index: one CacheItem per key (the track's URI), at most capacity of them.
 * When a new key would go over that number, the entry used least recently is dropped and its file
 * deleted; deleteListener hears how that went. statusListener hears every change of an entry's
 * state. Every member may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean success);
    }

    // Stands for "no cache yet". It holds nothing: with a capacity of 0 every entry is dropped.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    private String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The cached files live in the app's own folder on the external storage.
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.privator.med_abdelmutalib/cache/audio").getPath();
        // Access order: every get and put moves the key to the end, so the head is the least
        // recently used. containsKey does not count as a use.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example: with capacity 2, adding a third key drops
                // the head. With capacity 0 (EMPTY), the entry just added is itself dropped.
                if (size() > AudioCacheMap.this.capacity) {
                    // Called while the map's lock is held. The deletion goes to a FileDeleteTask,
                    // and the listener hears its result later.
                    deleteFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item) {
        // An entry with no file name, or whose file is already gone, is dropped with no listener
        // call.
        if (item.fileName.length() > 0) {
            final String path = new File(directory, item.fileName).getPath();
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        // Read once into a local, so a listener swapped between the null check and
                        // the call cannot cause a null call.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Creates the entry on first use. That put can evict the least recently used entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheState state, boolean changed) {
        StatusListener listener = statusListener;
        // Only real changes are reported. Setting the same state again is silent.
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public final synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item for an unknown key.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * True when the entry is flagged as downloaded for offline use.
     */
    public final synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.offline;
    }

    public final synchronized String getDirectory() {
        return directory;
    }

    public final synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the entry's file, or "" when it has none. A name that is no key (the
     * screens pass an item's fileName) is taken as a file name in the cache directory.
     */
    public final synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(directory, name).getPath();
    }

    /**
     * A path in the cache directory that no file and no entry uses yet, with the extension of the
     * key's last path segment.
     */
    public final synchronized String createTempPath(String key) {
        // A null key is treated as "".
        String name = key != null ? key : "";
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > name.lastIndexOf('/') && name.length() - dot <= 5) {
            extension = name.substring(dot);
        }
        // The same key always gives the same base, but different keys can share a hash, hence the
        // loop below.
        String base = "audio_" + Integer.toHexString(name.hashCode());
        // Tries audio_<hash>.mp3, then audio_<hash>_1.mp3, _2 and so on until a name is free.
        for (int n = 0; ; n++) {
            String fileName = n == 0 ? base + extension : base + "_" + n + extension;
            // Nothing is reserved. Until setPath assigns the name or the file exists, another call
            // returns the same path.
            if (!new File(directory, fileName).exists() && !isAssigned(fileName)) {
                return new File(directory, fileName).getPath();
            }
        }
    }

    private boolean isAssigned(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the entry the file at path; only its name is kept, the directory is the cache's.
     */
    public final synchronized void setPath(String key, String path) {
        // A null path leaves the entry with no file. Keeping only the name means the file is
        // always looked up in the cache directory.
        obtain(key).fileName = path != null ? new File(path).getName() : "";
    }

    public final synchronized void setFlag(String key, boolean downloaded) {
        obtain(key).offline = downloaded;
    }

    public final synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public final void setState(String key, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        // Called after the lock is released, so the listener may call back into this map and does
        // not run under the lock.
        notifyStatus(key, state, changed);
    }

    public final void setSizeAndState(String key, int size, CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            changed = item.state != state;
            item.state = state;
        }
        notifyStatus(key, state, changed);
    }

    /**
     * Copies are taken under the lock, so merges and writes can work on them without holding it.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Takes the entries of other into this map. On a key both hold, other's entry wins, except
     * over a downloaded entry of this map when other's is not downloaded.
     */
    public final void mergeFrom(AudioCacheMap other) {
        // other's lock is taken and released before this one is locked, so the two locks are never
        // held together.
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.offline || entry.getValue().offline) {
                    // A put on an existing key moves it to the end. Going over capacity evicts
                    // entries and deletes their files.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the directory and every entry, least recently used first.
     */
    final void writeTo(DataOutputStream out) throws IOException {
        // Snapshot order is access order, so readFrom's putAll restores the same recency order.
        Map<String, CacheItem> entries = snapshot();
        String dir = getDirectory();
        // Layout: version, directory, count, then per entry key, file name, state name, offline
        // flag and size. writeUTF fails on strings over 65535 encoded bytes.
        out.writeInt(FILE_VERSION);
        out.writeUTF(dir);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Stored by enum name. Renaming a CacheState constant makes older files fail on
            // reading with "Unknown cache state".
            out.writeUTF(item.state.name());
            out.writeBoolean(item.offline);
            out.writeInt(item.size);
        }
        out.flush();
    }

    /**
     * Reads what writeTo wrote into this map.
     */
    final void readFrom(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file version");
        }
        String dir = in.readUTF();
        int count = in.readInt();
        // Everything is read before the map is touched, so a truncated or invalid file leaves the
        // map unchanged.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown cache state", e);
            }
            item.offline = in.readBoolean();
            item.size = in.readInt();
            entries.put(key, item);
        }
        synchronized (this) {
            // The directory is replaced by the file's. putAll adds to the existing entries and can
            // evict them past capacity.
            directory = dir;
            items.putAll(entries);
        }
    }
}
