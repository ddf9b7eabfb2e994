/*
 * Records one finished download in a given cache file. It uses the map registered with
 * AudioCacheService under that file name, else the file's contents, else a new empty map. It then
 * sets the item's file name, in-cache flag and DOWNLOADED status, and saves the map back to the
 * file. Any exception on the way becomes an ERROR broadcast instead of SAVED.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a download as in the cache in a cache file that is not the current one, and saves that
 * file. Started as a foreground service with SET_DOWNLOADED.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map loaded or created here is never registered, so the change reaches only the
            // file, and it has no delete or status callback.
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            // Each write creates the entry if the key is new. setInCache(true) never deletes a
            // file, so the name recorded first is kept.
            cacheMap.setPendingPath(key, path);
            cacheMap.setInCache(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The request's extras go back with the result: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        Intent broadcast = new Intent("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
