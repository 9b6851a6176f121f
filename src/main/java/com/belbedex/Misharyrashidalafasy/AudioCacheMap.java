/*
 * Keeps one download record per track (status, progress, file path, downloaded flag) in a
 * LinkedHashMap, so the first key inserted is the oldest. Every setter creates the entry if it is
 * missing and changes it under the map's monitor. Outside the lock it then deletes the file of any
 * entry evicted by that insert, and, for status changes, notifies the status listener. Readers
 * return copies or defaults, never the live item. save and load share one field order, and
 * mergeFrom folds a loaded map into a live one.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, keyed by remote URI, in insertion order. All methods lock
 * the map; listeners are called after the lock is left. When an append exceeds the capacity, the
 * oldest entry is dropped and its downloaded file deleted.
 */
class AudioCacheMap {
    interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /**
     * A shared map sized by AudioCacheService.defaultCacheSize, with no removal listener until one
     * is assigned.
     */
    static final AudioCacheMap DEFAULT_INSTANCE = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

    /** Absolute directory for downloads; AudioCacheService sets it. */
    static volatile String cacheDirectory = "";

    /**
     * These are read into a local before each call, so a listener swapped on another thread is
     * never called as null.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile FileRemovalListener removalListener;

    private final int capacity;
    /**
     * Keeps insertion order, not access order: reads never move an entry, so eviction drops the
     * first key added, not the least used one.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int capacity, FileRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /**
     * Appends a new entry for key when there is none. Called with the lock held; returns the entry
     * dropped for capacity, or null.
     */
    private CacheItem entry(String key) {
        // An existing key stays where it is, so setters on known keys never evict.
        if (items.containsKey(key)) {
            return null;
        }
        items.put(key, new CacheItem(key));
        // For example, with capacity 2 and keys a and b, adding c makes the size 3, so a, first in
        // iteration order, is removed and returned.
        if (items.size() > capacity) {
            Iterator<CacheItem> iterator = items.values().iterator();
            CacheItem oldest = iterator.next();
            iterator.remove();
            return oldest;
        }
        return null;
    }

    /** Deletes the file of an entry dropped for capacity. Called outside the lock. */
    private void removeFile(CacheItem oldest) {
        // Entries that never got a path have nothing on disk. The listener hears only about files
        // that existed, gets the entry's fileName (which holds its key), and learns whether the
        // delete succeeded.
        if (oldest != null && oldest.filePath.length() > 0) {
            File file = new File(oldest.filePath);
            if (file.exists()) {
                boolean success = file.delete();
                FileRemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onFileRemoved(oldest.fileName, oldest.filePath, success);
                }
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    synchronized boolean hasCacheEntry(String key) {
        return key != null && items.containsKey(key);
    }

    void setState(String key, CacheItem.CacheStatus status) {
        if (key == null) {
            return;
        }
        CacheItem oldest;
        synchronized (this) {
            oldest = entry(key);
            // entry has just ensured that the key is present, so this get cannot return null.
            items.get(key).status = status;
        }
        // File deletion and listener calls run after the monitor is released, so disk work or a
        // listener that calls back into the map does not run under the lock.
        removeFile(oldest);
        notifyStatus(key, status);
    }

    synchronized CacheItem.CacheStatus getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown or null key reads as NONE rather than null.
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    void setFlag(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        CacheItem oldest;
        synchronized (this) {
            oldest = entry(key);
            items.get(key).downloaded = downloaded;
        }
        removeFile(oldest);
    }

    void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        CacheItem oldest;
        synchronized (this) {
            oldest = entry(key);
            items.get(key).progress = progress;
        }
        removeFile(oldest);
    }

    synchronized int getProgress(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    void setProgressAndState(String key, int progress, CacheItem.CacheStatus status) {
        if (key == null) {
            return;
        }
        CacheItem oldest;
        synchronized (this) {
            oldest = entry(key);
            CacheItem item = items.get(key);
            item.progress = progress;
            item.status = status;
        }
        removeFile(oldest);
        // One notification carries the new status; setProgress alone notifies nobody.
        notifyStatus(key, status);
    }

    synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filePath : "";
    }

    void setFilePath(String key, String path) {
        if (key == null) {
            return;
        }
        CacheItem oldest;
        synchronized (this) {
            oldest = entry(key);
            // A null path is stored as empty so that getFileName and removeFile can call length()
            // without a null check.
            items.get(key).filePath = path != null ? path : "";
        }
        removeFile(oldest);
    }

    /**
     * The cache directory, the key's hash in hex and the last path segment of the key without
     * query or fragment, characters outside [A-Za-z0-9._-] replaced by '_'. For example
     * "http://h/p/ep 1.mp3?x=1" gives "dir/hex_ep_1.mp3".
     */
    String generateFilePath(String key) {
        String name = key;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        // The query is cut first, and a '#' counts only if it comes before the '?'.
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // lastIndexOf gives -1 when there is no slash, so the +1 keeps the whole string.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A key ending in '/' leaves nothing after the last slash, so "audio" keeps the file name
        // from being empty.
        if (name.length() == 0) {
            name = "audio";
        }
        // The hash prefix keeps two keys apart when their last segments are the same name.
        return getCacheDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    String getFileName(String key) {
        String path = getFilePath(key);
        return path.length() > 0 ? path.substring(path.lastIndexOf('/') + 1) : "";
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returns a copy, so the caller can read it outside the lock without seeing later writes.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * Takes status and progress of every item of other; filePath and downloaded only when other
     * has a path, so an entry made only by a position or status save keeps a loaded download
     * record. Entries only in this map stay.
     */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> copies = new ArrayList<>();
        // other is locked only while its items are copied, and the two monitors are never held at
        // once, so merges in opposite directions cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        List<CacheItem> removed = new ArrayList<>();
        synchronized (this) {
            for (CacheItem copy : copies) {
                CacheItem oldest = entry(copy.fileName);
                if (oldest != null) {
                    removed.add(oldest);
                }
                CacheItem item = items.get(copy.fileName);
                item.status = copy.status;
                item.progress = copy.progress;
                if (copy.filePath.length() > 0) {
                    item.filePath = copy.filePath;
                    item.downloaded = copy.downloaded;
                }
            }
        }
        // Files of entries evicted during the merge are deleted only after the lock is left.
        for (CacheItem oldest : removed) {
            removeFile(oldest);
        }
    }

    /**
     * Writes int count, then per item fileName, filePath, status name (UTF), progress (int) and
     * downloaded (boolean), to the app's private file.
     */
    synchronized void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any previous content, so the file holds only this snapshot.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.fileName);
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            // Closing the outer stream flushes the buffer and closes the file, even when a write
            // fails.
            out.close();
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // If the file holds fewer items than its count, a read throws EOFException, an
            // IOException, so a cut-short file surfaces as an error.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.filePath = in.readUTF();
                try {
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    // An unknown status name becomes an IOException, so callers handle a corrupt
                    // file through one exception type.
                    throw new IOException(e);
                }
                item.progress = in.readInt();
                item.downloaded = in.readBoolean();
                // Entries are put in directly, bypassing entry(), so loading neither evicts nor
                // deletes any file.
                map.items.put(item.fileName, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}
