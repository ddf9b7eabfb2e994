/*
 * Lets adapters look up the status and saved position of an episode by its key, and lets listeners
 * hear of status changes.
 */
package com.mivorio.dev453956.app1042916;

/**
 * Answers the cache status and saved progress of an episode; the list adapters draw their rows from it.
 */
public interface CacheStatusProvider {

    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
