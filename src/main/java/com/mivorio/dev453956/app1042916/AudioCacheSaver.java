/*
 * Persists an in-memory cache map. onHandleIntent takes the file name from EXTRA_FILENAME and
 * fetches the map AudioCacheService has registered under it. It serializes that map over the file
 * of the same name and reports SAVED or ERROR in a local broadcast that carries the file name.
 * onCreate puts the service in the foreground first, so the write can go on while the app is in
 * the background.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under a file name to that file in the app's
 * files dir. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any intent is handled. It uses the same notification id as
        // AudioCacheUpdater, so both services show a single notification.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "SAVED";
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        try {
            // A map that is not registered is turned into an IOException, so it takes the same
            // ERROR path as a failed write.
            if (cacheMap == null)
                throw new IOException("No cache map for " + filename);
            cacheMap.save(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
