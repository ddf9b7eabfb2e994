/*
 * Holds one episode's cache entry: a status whose constants map to display strings, the cached
 * file name and the saved position. Instances are serialized, so their fields must stay
 * compatible.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of an episode in the cache, keyed by its URL.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed UID lets Java serialization read back instances that were written before compatible
     * field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The state of an episode. The constant names are sent in STATUS_CHANGE broadcasts.
     */
    public enum CacheStatus {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        CacheStatus(int textId) {
            this.textId = textId;
        }

        /**
         * Gets the label shown for the status.
         */
        public String getText(Context context) {
            // The label is looked up in the given context, so it follows that context's language.
            return context.getString(textId);
        }
    }

    public boolean inCache;
    /**
     * Every new item, including one from empty(), starts as NONE with no file and a position of 0.
     */
    public CacheStatus status = CacheStatus.NONE;
    /** The name of the cached file inside the cache directory; AudioCacheService.getFullPath resolves it. */
    public String fileName;
    /** The saved playback position in ms. */
    public int progress;

    /**
     * The item that stands for "no entry".
     */
    static CacheItem empty() {
        // Returns a fresh object on each call, so a caller that changes it affects no other entry.
        return new CacheItem();
    }
}
