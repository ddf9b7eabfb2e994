/*
 * Loads one cache file in the IntentService worker, taking the file name from EXTRA_FILENAME. A
 * missing file or a failed load is reported rather than thrown. The outcome goes out as a local
 * broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads a cache file from the app's files dir and registers its map with
 * AudioCacheService.registerCacheMap under the file name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's files dir.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(file));
            } catch (Exception e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply carries all of the request's extras, EXTRA_FILENAME among them, so a receiver
        // can tell which file the result is for.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
