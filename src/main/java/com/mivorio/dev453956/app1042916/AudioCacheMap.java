/*
 * Keeps per-episode cache state (status, progress, in-cache flag and file name) in a
 * ConcurrentHashMap keyed by episode URL, and stores the whole object with Java serialization.
 * Writers go through item(), which creates an entry on first use. Readers never create one and
 * fall back to defaults for null or unknown keys. Status changes are pushed to statusCallback.
 * File paths are rebuilt from the static directory, which is not serialized, so every map, loaded
 * or new, resolves names against the same folder.
 */
package com.mivorio.dev453956.app1042916;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: episode URL to CacheItem. AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater read and write it as a serialized file in the app's files dir.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Kept fixed so files written by save stay readable by load as long as the serialized fields
     * remain compatible.
     */
    private static final long serialVersionUID = 1L;

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the cached files; AudioCacheService sets it when it is created. */
    static String directory = "";

    /**
     * Both callbacks are transient, so a map returned by load has them null until a caller sets
     * them again.
     */
    public transient FileDeleteCallback deleteCallback;
    public transient CacheStatusProvider.StatusListener statusCallback;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static AudioCacheMap load(File file) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }

    synchronized void save(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(this);
        } finally {
            out.close();
        }
    }

    /**
     * Synchronized because get-then-put is not atomic. Without the lock, two threads adding the
     * same new key could each store their own CacheItem, and one thread's writes would be lost.
     */
    private synchronized CacheItem item(String key) {
        // Writers require a non-null key, since ConcurrentHashMap throws NullPointerException on a
        // null key.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheStatus status) {
        // The field is read once into a local, so a concurrent change to null between the check
        // and the call cannot throw.
        CacheStatusProvider.StatusListener callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(key, status);
    }

    public boolean contains(String key) {
        // The null check is needed because containsKey(null) on a ConcurrentHashMap throws; the
        // readers below guard the same way.
        return key != null && items.containsKey(key);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        statusChanged(key, status);
    }

    /**
     * Taking an item out of the cache deletes its file if it is still there.
     */
    public void setInCache(String key, boolean inCache) {
        // The entry is created if the key is new, so taking out an unknown key still records it
        // with inCache false.
        CacheItem item = item(key);
        item.inCache = inCache;
        // The file is deleted only when the item leaves the cache and has a recorded name. The
        // callback reports whether delete succeeded. The status listener is told the unchanged
        // status afterwards in every case.
        if (!inCache && item.fileName != null && item.fileName.length() > 0) {
            File file = new File(directory, item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                FileDeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onFileDeleted(key, file.getPath(), success);
            }
        }
        statusChanged(key, item.status);
    }

    /**
     * Adds the other map's items, replacing items under the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Only references are copied, so the CacheItem objects are then shared. A later change
        // through either map is seen by both, and other is not locked.
        items.putAll(other.items);
    }

    public int progress(String key) {
        // An unknown or null key reads as progress 0 without adding an entry.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.progress : 0;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        statusChanged(key, status);
    }

    public CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.inCache;
    }

    /**
     * @return the full path of the item's file, or "" when it has none
     */
    public String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(directory, item.fileName).getPath();
    }

    public String cacheDirectory() {
        return directory;
    }

    /**
     * The file name is the URL's, prefixed with the URL's hash so that episodes of the same
     * name from different places do not share a file.
     */
    public String createFilePath(String key) {
        // %08x pads the hash to eight hex digits, using the two's complement for negative values.
        // A hashCode of 255 with a guessed name ep.mp3 gives 000000ff_ep.mp3, and a hashCode of -1
        // gives ffffffff_ep.mp3.
        String name = String.format("%08x_%s", key.hashCode(), URLUtil.guessFileName(key, null, null));
        return new File(directory, name).getPath();
    }

    /**
     * Records where the item's file is being downloaded to.
     */
    public void setPendingPath(String key, String path) {
        // Only the last path segment is stored. Reads rebuild the path from directory, so a path
        // given here outside directory resolves to a different file later.
        item(key).fileName = new File(path).getName();
    }
}
