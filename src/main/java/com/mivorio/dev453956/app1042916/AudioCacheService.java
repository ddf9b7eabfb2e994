/*
 * Keeps the audio cache map for the current cache file, starts downloads into it through
 * FileDownloader, and coordinates loading, saving and cross-file updates through AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Callers either bind and call the public methods or start
 * the service with the ACTION_ intents handled in onStartCommand. The worker services report back
 * by local broadcasts, which four inner receivers registered in onCreate turn into cacheMap
 * changes, bookkeeping in pendingDownloads, activeDownloads, savingFile, loadingFile and
 * pendingFile, and this service's own BROADCAST_ intents. A static registry keyed by filename
 * holds maps beyond one service instance, and startSaver registers a map before asking for it to
 * be written. The service stays in the foreground while its downloads run and saves changed state
 * when the last one ends.
 */
package com.mivorio.dev453956.app1042916;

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
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service which manages the audio cache maps and proxies access to the downloader.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheStatusProvider {

    // Actions

    private static final String ACTION_START = "com.mivorio.dev453956.app1042916.AudioCache.action.START";
    /**
     * Actions handled by onStartCommand: SAVE_CACHE and LOAD_CACHE fall back to currentFile when
     * EXTRA_FILENAME is empty, and SET_ITEM, like START, only returns.
     */
    private static final String ACTION_SAVE_CACHE = "com.mivorio.dev453956.app1042916.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mivorio.dev453956.app1042916.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mivorio.dev453956.app1042916.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mivorio.dev453956.app1042916.AudioCache.action.DELETE";


    /***
     * RECEIVE: Sent when a file has been downloaded.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED";
    /**
     * Extras of the DOWNLOADED, DOWNLOADING, DELETED and ALREADY_IN_CACHE broadcasts: the cache
     * key and the local destination path. The same keys are put on FileDownloader start intents
     * and read from its broadcasts, so the key is also the downloader's source.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev453956.app1042916.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev453956.app1042916.extra.TO_PATH";

    /***
     * RECEIVE: Sent when a file is downloading.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING";

    /***
     * RECEIVE: Sent when a file is already in the cache.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE";

    /***
     * RECEIVE: Sent when the cache has been saved.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.SAVED";
    /**
     * Names the cache file in SAVED, LOADED and CANCELLED broadcasts and in the loader and saver
     * start intents; the receivers compare it with savingFile or loadingFile to ignore reports
     * about other files.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev453956.app1042916.extra.FILENAME";

    /***
     * RECEIVE: Sent when a cache load or save is cancelled.
     */
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED";

    /***
     * RECEIVE: Sent when a cache load completes.
     */
    public static final String BROADCAST_LOADED = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED";

    /***
     * RECEIVE: Sent when a file is deleted.
     */
    public static final String BROADCAST_DELETED = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED";

    /***
     * RECEIVE: Sent when an error occurs.
     */
    static final String BROADCAST_ERROR = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR";
    /**
     * An error broadcast carries a message only when one is known; broadcastError sends just an
     * empty EXTRA_FILE.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE";
    static final String EXTRA_FILE = "com.mivorio.dev453956.app1042916.extra.FILE";

    /***
     * RECEIVE: Sent when the status changes.
     */
    static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Holds the CacheStatus enum name, so a receiver can recover the value with
     * CacheStatus.valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev453956.app1042916.extra.STATUS";



    /**
     * Set by requestSave, so a SAVE_CACHE start writes only when lastChangeTime is newer than
     * lastSaveTime.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev453956.app1042916.extra.ONLY_IF_CHANGED";
    /**
     * Marks loads started by loadAndMerge; the loader receiver reads the same flag from the
     * loader's broadcasts to tell a merge from a plain load.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev453956.app1042916.extra.MERGE_AND_DELETE";


    // Cache maps kept across service instances, keyed by filename
    private static Map<String, AudioCacheMap> cacheMaps;



    /**
     * Records in private preferences that a cache file is not to be merged, which loadAndMerge
     * checks before loading it; a null or empty name is ignored, and nothing in this class clears
     * the flag.
     */
    private static void markNotFound(@Nullable Context ctx, @Nullable String filename) {
        if (filename == null || filename.length() == 0) return;
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        // The key prefix must match the one loadAndMerge reads; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Gets a cache map that has already been handed off to this service.
     * @param key the cache key
     * @return the cache map registered under this key, or null if there is none
     */
    public static AudioCacheMap getCacheMap(@Nullable String key) {
        // A null or empty key and a registry not yet created both give null, so every caller has
        // to handle a missing map.
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Registers a cache map under the given key, or removes the registration when the map is null.
     * @param key the cache key
     * @param cacheMap the cache map
     */
    public static void registerCacheMap(@Nullable String key, @Nullable AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            // The registry is created on first use; ConcurrentHashMap rejects null values, which
            // is why a null map turns into a removal instead of a put.
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Keys this instance started or heard DOWNLOADING for and has not yet seen end; isDownloading
     * reads it. It is set back to null each time it empties, so every use checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns FileDownloader broadcasts into updates of the current cacheMap. A report is handled
     * when its AUDIO_CACHE_FILENAME equals currentFile or its key is already in cacheMap; each
     * tracked download that finishes, is cancelled or fails lowers activeDownloads, and at zero
     * the service saves if changed and leaves the foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String sourceFilename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.AUDIO_CACHE_FILENAME");
            // A download started while another cache file was current carries that file's name, so
            // isCurrent is false for it even when this map also holds the key.
            boolean isCurrent = sourceFilename != null && sourceFilename.equals(currentFile);

            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromId = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromId != null && fromId.length() > 0) {
                    // DOWNLOADING is accepted for any key the map holds, so addPendingDownload
                    // also tracks downloads this instance did not start itself, before the
                    // DOWNLOADING broadcast goes out.
                    if (isCurrent || cacheMap.contains(fromId)){
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(fromId, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromId);
                        broadcastDownloading(fromId, path);
                    }
                }
            }


            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromId = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromId != null && fromId.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromId)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setInCache(fromId, true);
                        cacheMap.setStatus(fromId, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay flag and PendingIntent are read from the downloader's
                        // report; startDownloadWithAutoplay puts them on the start intent. A
                        // PendingIntent cancelled in the meantime is skipped without error.
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }

                        // needBroadcast has to be taken before the key leaves pendingDownloads,
                        // because isDownloading returns false afterwards; it gates only the
                        // activeDownloads decrement, while DOWNLOADED is broadcast in either case.
                        boolean needBroadcast = isCurrent || isDownloading(fromId);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromId);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromId, path);

                        if (needBroadcast) {
                            // With two downloads running, the first completion leaves 1 and keeps
                            // the notification; the second reaches 0, runs saveIfChanged and
                            // stopForeground(true), which also removes the notification. The floor
                            // of zero absorbs any surplus completion.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for every DOWNLOADED report of another cache file, whether or not the
                    // current map holds the key, so that file gets the result through
                    // AudioCacheUpdater.
                    if (!isCurrent) {
                        // Update the other cache map so that if it is loaded later, it will be up to date.
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The updater needs the source file, key and path; if any of them is
                        // missing no update is started and the other file stays as it was.
                        if (sourceFilename != null && !sourceFilename.isEmpty()
                                && fromId != null && !fromId.isEmpty()
                                && toPath != null && !toPath.isEmpty()){
                            // All the downloader's extras are forwarded first and the three values
                            // set after, so they win over any copies; AudioCacheUpdaterReceiver
                            // later reads the autoplay extras from the updater's SAVED broadcast.
                            Intent updaterIntent = new Intent("com.mivorio.dev453956.app1042916.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUDIO_CACHE_FILENAME", sourceFilename);
                            updaterIntent.putExtra("com.mivorio.dev453956.app1042916.extra.KEY", fromId);
                            updaterIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PATH", toPath);

                            // startForegroundService lets the updater start while the app is in
                            // the background on Android O and later, and obliges it to call
                            // startForeground shortly after starting.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }

                }
                return;
            }

            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromId = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromId != null && fromId.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromId)) {
                        // Missing byte counts default to 0; a notification progress with max 0,
                        // progress 0 and indeterminate false shows no progress bar.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES", 0);

                        String filename = intent.getStringExtra(EXTRA_TO_PATH);
                        if (filename != null) {
                            // Only the last path segment is shown: /data/podcasts/ep12.mp3 becomes
                            // ep12.mp3. A backslash is looked for only when there is no forward
                            // slash, and a name with neither stays whole.
                            int index = filename.lastIndexOf('/');
                            if (index < 0)
                                index = filename.lastIndexOf('\\');
                            if (index >= 0)
                                filename = filename.substring(index + 1);
                        } else {
                            filename = "";
                        }

                        // The builder is shared, so each call overwrites the text and progress
                        // left by the previous one; using the same id as startForeground keeps a
                        // single download notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            // Cancellation marks the item CANCELLED whenever the report is accepted, but only a
            // current or tracked download releases its activeDownloads slot.
            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromId = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromId != null && fromId.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromId)) {
                        cacheMap.setStatus(fromId, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrent || isDownloading(fromId)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromId);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromId = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromId != null && fromId.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromId)) {
                        cacheMap.setStatus(fromId, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is forwarded with the key; without one,
                        // broadcastError sends an error with an empty file, so listeners cannot
                        // tell which item failed.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcast.putExtra(EXTRA_FILE, fromId);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // As with cancellation, only a current or tracked download releases a slot
                        // and may end the foreground state.
                        if (isCurrent || isDownloading(fromId)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromId);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }


        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished while another cache file was
     * current. It checks neither currentFile nor cacheMap; a result releases a download slot only
     * while its key is still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromId = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.KEY");
                if (fromId != null && fromId.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no-op
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches; the branch only decides whether
                    // the key still counted as a running download of this instance.
                    if (isDownloading(fromId)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromId);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromId, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromId, path);
                    }
                }
                return;
            }

            // Cancelled and failed updates only end the tracking; no broadcast tells listeners
            // about them.
            if ("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromId = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.KEY");
                if (fromId != null && fromId.length() > 0) {
                    if (isDownloading(fromId)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromId);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromId = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.KEY");
                if (fromId != null && fromId.length() > 0) {
                    if (isDownloading(fromId)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromId);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }


        }
    }

    /**
     * Reacts to AudioCacheSaver results for savingFile only. Saved, cancelled and failed saves all
     * clear savingFile and start the load queued in pendingFile, if one is set; only a successful
     * save moves lastSaveTime, so after a failure hasUnsavedChanges keeps its value.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The save time is taken when this report arrives; hasUnsavedChanges compares
                    // it with lastChangeTime, so only changes stamped after this moment trigger
                    // the next saveIfChanged.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    // Clearing savingFile lets startSaver accept this filename again, since it
                    // refuses a second save of the file already being saved.
                    savingFile = "";

                    if (pendingFile != null && pendingFile.length() > 0) {
                        // startLoader clears pendingFile itself when the names match; the
                        // assignment after it also covers a load that startLoader refused because
                        // that file was already loading.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
                return;
            }

            if ("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }

            }


        }
    }

    /**
     * Handles AudioCacheLoader reports. With EXTRA_MERGE_AND_DELETE set, a loaded file other than
     * currentFile is merged with the current map and its file is deleted; without it, a finished
     * load of currentFile makes the registered map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (!filename.equals(currentFile)) {
                            // The loaded map is read from the registry under the loaded file's
                            // name; if none is registered the report changes nothing and no
                            // broadcast is sent.
                            AudioCacheMap replacement = getCacheMap(filename);
                            if (replacement != null) {
                                if (replacement != null) {
                                    replacement.deleteCallback = deleteCallback;
                                    replacement.statusCallback = statusCallback;
                                    // Both callbacks move to the loaded map first so it reports to
                                    // this service; the current map's items are then merged into
                                    // it, and it replaces the current map under currentFile.
                                    if (replacement != cacheMap && cacheMap != null) {
                                        replacement.mergeFrom(cacheMap);
                                    }
                                    cacheMap = replacement;
                                    registerCacheMap(currentFile, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the merged file is deleted by a background task
                                // whose result is ignored.
                                File toDelete = getFileStreamPath(filename);
                                final String toDeletePath = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // No-op
                                        }
                                    });
                                    deleteTask.execute(new String[]{toDeletePath});
                                }

                                // The flag and the removal from the registry make loadAndMerge
                                // skip this file from now on; its entries live on only in the map
                                // under currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                registerCacheMap(filename, null);

                                // Stamping lastChangeTime makes the merged content count as
                                // unsaved, so the next saveIfChanged writes it to currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load counts only while its file is still current. If the
                        // registry now holds a different map than the current one,
                        // activateCacheMap with merge true copies the current map's items into it
                        // before making it current.
                        if (filename.equals(currentFile)) {
                            activateCacheMap(filename, true);
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Clearing loadingFile lets startLoader load this filename again
                            // later.
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            // Cancellation is reported only for the file in loadingFile; the current map is left
            // as it was.
            if ("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            // For a merge load a missing file is flagged, so later merges skip it; for a plain
            // load it is reported like any error, with an empty file, and loading ends.
            if ("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

            // Errors during a merge load produce no broadcast and no not-found flag, so a later
            // loadAndMerge tries the file again.
            if ("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }


        }
    }

    /**
     * Name of the cache file whose map is in cacheMap; empty until switchFile picks one. It goes
     * out with each download and cancel request so the downloader's reports can be matched back to
     * this file.
     */
    private String currentFile = "";
    /**
     * File a save is running for, set by startSaver and cleared by any saver result, onCreate and
     * onDestroy; while set it blocks a second save of the same file.
     */
    private String savingFile;
    /**
     * File a plain load is running for; startLoader refuses to start that same file again while it
     * is set.
     */
    private String loadingFile;
    /**
     * Load to start once the running save ends; the saver receiver starts and clears it, and
     * startLoader clears it when it loads that name.
     */
    private String pendingFile = "";

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads this instance counts as running; startDownloadWithAutoplay raises it before
     * startForeground, and every end it sees lowers it, never below zero.
     */
    private int activeDownloads;
    /**
     * Milliseconds since the epoch; hasUnsavedChanges is true while the last status change, merge
     * or load is newer than the last confirmed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Package-visible; every broadcast this service sends and all four receiver registrations go
     * through it, and it is set only in onCreate, so nothing may broadcast before that.
     */
    LocalBroadcastManager localBroadcastManager;

    // Reports the outcome of file deletions made by the cache map
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            // A successful deletion becomes a DELETED broadcast; a failed one becomes an ERROR
            // broadcast whose message names the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The initializer relies on deleteCallback being declared above it, since instance fields
     * initialize in textual order. This map serves while no file is current; activateCacheMap and
     * the merge path replace it, onDestroy sets it to null, and the public accessors below check
     * for that.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    private CacheStatusProvider.StatusListener listener;


    /**
     * Gets the progress of a downloading file.
     * @param key the key under which the file was cached
     * @return the progress, or -1 if there is no cache map
     */
    @Override
    public final int getProgress(String key) {
        // Reads from whichever map is current at the call, so the same key can give different
        // results after switchFile.
        if (cacheMap != null)
            return cacheMap.progress(key);

        return -1;
    }

    /**
     * Updates the progress of a downloading file.
     * @param key the key under which the file was cached
     * @param progress the progress
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);

    }

    /**
     * Updates the progress and the status of a downloading file.
     * @param key the key under which the file was cached
     * @param progress the progress
     * @param status the status of the cache item
     */
    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setProgressWithStatus(key, progress, status);

    }

    /**
     * Gets the status of an item.
     * @param key the cache key
     * @return the status of the item, or NONE if there is no cache map
     */
    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if (cacheMap != null)
            return cacheMap.getStatus(key);

        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Updates the status of a cache item.
     * @param key the cache key being updated
     * @param status the status of the cache item
     */
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * Updates the in cache status of a cache item.
     * @param key the cache key being updated
     * @param inCache the in cache status of the cache item
     */
    public final void setInCache(String key, boolean inCache) {
        if (cacheMap != null)
            cacheMap.setInCache(key, inCache);
    }

    /**
     * Gets the cache item for the key from the current cache map
     * @return the cache item
     */
    public final CacheItem getCacheItem(String key) {
        // After onDestroy the caller gets CacheItem.empty() rather than null.
        if (cacheMap != null)
            return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    /**
     * Indicates whether an item with the indicated key is contained in the cache.
     * @param key the cache key
     * @return true if the item exists within the cache, false otherwise
     */
    public final boolean containsItem(String key) {
        if (cacheMap != null)
            return cacheMap.contains(key);

        return false;
    }

    /**
     * Starts downloading the item into the cache unless it is already cached.
     * @param key the cache key
     * @param autoPlay whether the item should be played once downloaded
     */
    public final boolean startDownload(String key, boolean autoPlay) {
        // Never forces and passes no PendingIntent: an item already cached with its file on disk
        // only leads to an ALREADY_IN_CACHE broadcast.
        return startDownloadWithAutoplay(key, false, autoPlay, null);
    }

    /**
     * Indicates whether the cache contains an item with the indicated key
     * @param key the cache key
     */
    public final boolean isAvailable(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);

        return false;
    }

    /**
     * Gets the file path for an item in the cache.
     * @param key the cache key
     * @return an empty string if there is no cache map, otherwise the file path of
     * the cached file
     */
    public final String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);

        return "";
    }

    /**
     * Gets the full path of a cached file.
     * @param fileName the file name stored in the cache item
     * @return an empty string if there is no cache map, otherwise the path of the file in the cache directory
     */
    public final String getFullPath(String fileName) {
        // Resolves the stored name against the map's cache directory, so a directory
        // /sdcard/Podcasts and the name a.mp3 give /sdcard/Podcasts/a.mp3.
        if (cacheMap != null)
            return new File(cacheMap.cacheDirectory(), fileName).getPath();

        return "";
    }

    /**
     * Removes a file from the cache.
     * @param key the cache key being removed
     * @return true if the item was cached and its removal was handled, false otherwise
     */
    public final boolean deleteFile(@Nullable final String key) {
        // The checks and the deletion callback below use this snapshot, which stays valid when
        // the file is switched or the service is destroyed before the deletion ends.
        final AudioCacheMap currentCache = this.cacheMap;
        if (currentCache == null || key == null || key.length() <= 0)
            return false;

        // Unavailable storage and an item not marked cached both return false without touching the
        // map.
        if (!StorageUtils.isAvailable() || !currentCache.isCached(key))
            return false;

        final String path = currentCache.getFilePath(key);
        // A cached item without a path counts as handled: true is returned although nothing is
        // deleted or changed.
        if (path == null || path.length() <= 0)
            return true;

        // The file is removed by a background task and the outcome reported later; the map drops
        // the item only once the task succeeds, while this method has already returned true.
        if (new File(path).exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        currentCache.setInCache(key, false);
                        currentCache.setStatus(key, CacheItem.CacheStatus.READY);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(new String[] { path });
            return true;
        } else {
            // A file already missing from disk is unmarked at once, and no DELETED broadcast is
            // sent for it.
            currentCache.setInCache(key, false);
            currentCache.setStatus(key, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * Only a QUEUED or DOWNLOADING item leads to a cancel request to FileDownloader; the item's
     * status changes later, when the downloader's CANCELLED report arrives. currentFile goes along
     * so that report can be matched to this cache file.
     */
    public final void cancelDownload(@Nullable final String key) {
        final AudioCacheMap currentCache = this.cacheMap;
        if (currentCache == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheStatus status = getStatus(key);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }


    /**
     * Starts downloading the item into the cache.
     * @param key the cache key
     * @param force whether to download even if the item is already cached
     * @param autoPlay whether the item should be played once downloaded
     * @param autoPlayIntent the intent sent to play the item, or null
     */
    public final boolean startDownloadWithAutoplay(@Nullable String key, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A tracked key returns true before any other check, so even a forced download of that key
        // is ignored while one is running.
        if (isDownloading(key))
            return true;

        if (cacheMap != null && key != null && key.length() > 0) {
            // Unless forced, an item marked cached whose file still exists is set back to READY
            // and reported as ALREADY_IN_CACHE with its path; if the file has vanished, the code
            // falls through and downloads it again.
            if (!force && cacheMap.isCached(key)) {
                String destPath = cacheMap.getFilePath(key);
                if (new File(destPath).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TO_PATH, destPath);

                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // Without available storage nothing is queued and false is returned, the same result
            // as for a null or empty key or a null map.
            if (StorageUtils.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                File cacheDirectory = new File(cacheMap.cacheDirectory());
                cacheDirectory.mkdirs();

                // setPendingPath runs before the intent is built, and the intent then takes its
                // destination from getFilePath.
                String destPath = cacheMap.createFilePath(key);
                cacheMap.setPendingPath(key, destPath);


                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null)
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT", autoPlayIntent);

                intent.putExtra("com.mivorio.dev453956.app1042916.extra.OVERWRITE", false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev453956.app1042916.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);


                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the service made foreground before FileDownloader is
                // started; each start calls startForeground with the same id, which keeps a single
                // notification.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);
                addPendingDownload(key);
                return true;
            }
        }

        return false;
    }


    /**
     * Switches the current cache to the one with the indicated filename.
     * Another load may be triggered.
     * @param filename the filename of the new cache
     */
    public final void switchFile(String filename) {
        // A non-empty name other than currentFile saves the current map under its old name and
        // makes the named map current without merging; when no file was current yet, the current
        // items are offered for merging into the new file's map instead. An empty name does
        // nothing, and a null name throws NullPointerException.
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (currentFile != null && currentFile.length() > 0) {
                    registerCacheMap(currentFile, this.cacheMap);
                    // The old map stays registered under its name, so switching back reuses it
                    // without loading the file again.
                    saveFile(currentFile);
                } else {
                    // no cache to save, so merge the current map into the new one
                    this.activateCacheMap(filename, true);
                    return;
                }
            }

            this.activateCacheMap(filename, false);
        }
    }


    /**
     * Merges the indicated cache with the current cache
     * @param filename the filename of the cache to merge
     */
    public final void loadAndMerge(@NonNull String filename) {
        // Starts a merge load of another cache file unless it is the current one or was flagged
        // not found; the loader receiver then merges the current map into the loaded one and
        // deletes that file.
        if (filename.length() > 0) {
            boolean notFound = false;

            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);

                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }



    /**
     * With a live service the save check runs directly; otherwise a SAVE_CACHE start with
     * ONLY_IF_CHANGED is sent, and the receiving instance applies the same hasUnsavedChanges test
     * to its own timestamps. A null context does nothing.
     */
    static void requestSave(Context ctx, AudioCacheService service) {
        if (ctx != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, ctx.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
                ctx.startService(intent);
            }
        }
    }

    /**
     * Makes the cache map registered under the filename current, creating it and
     * starting a load if none is registered.
     * @param filename the filename of the cache
     * @param merge whether to merge the current map into an already registered one
     */
    private void activateCacheMap(@NonNull String filename, boolean merge) {
        // A registered map is reused and takes over this service's callbacks; an unknown name gets
        // a fresh map, registered and made current at once, and a loader is started, whose LOADED
        // report calls this method again with merge true.
        AudioCacheMap newMap = getCacheMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(deleteCallback);
            newMap.statusCallback = statusCallback;
            registerCacheMap(filename, newMap);
            this.cacheMap = newMap;
            startLoader(filename);
        } else {
            newMap.deleteCallback = deleteCallback;
            newMap.statusCallback = statusCallback;

            if (merge && this.cacheMap != null && this.cacheMap != newMap) {
                newMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newMap;
        }

        // The loader receiver compares LOADED reports with currentFile, so a load counts only
        // while this name stays current.
        this.currentFile = filename;
    }


    /**
     * Saves the cache to a nominated filename
     * @param filename the filename to be saved
     */
    private void saveFile(String filename) {
        // Starts a save of the current map under the given name, whatever that name is, so it must
        // run before cacheMap is replaced, as in switchFile.
        startSaver(filename, cacheMap);
    }

    /**
     * Writes to currentFile only when a change is newer than the last confirmed save; with no
     * current file startSaver ignores the empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, this.cacheMap);
        }
    }

    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Ignores an empty name, a null map and a save already running for that name; the map is
     * registered under the name before the saver starts, and savingFile lets the saver receiver
     * accept only that file's report.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {

            if (cacheMap != null && !filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * Adding a key already in the set leaves it unchanged, so repeated DOWNLOADING reports do not
     * add duplicates.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Starts loading the cache from a file.
     * @param filename the filename of the cache to load
     */
    final void startLoader(String filename) {
        // Starts AudioCacheLoader without the merge flag unless that file is already loading;
        // loadingFile marks the running load, and a matching pendingFile is cleared because this
        // load serves it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }


    /**
     * Returns the builder of the download notification.
     * @return the notification builder for downloads
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on channel audio_cache, which onCreate creates on Android O and later, and
        // reused for every download start and progress update; it is ongoing and alerts only once,
        // so updates stay silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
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
     * Generic error with an empty EXTRA_FILE and no message, used where no detail is known.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String file) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String fromId, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromId);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromId, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromId);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * True only for a non-null key still in pendingDownloads; keys leave it on DOWNLOADED,
     * CANCELLED and ERROR reports and on the updater's results.
     */
    final boolean isDownloading(String fromId) {
        return (pendingDownloads != null && fromId != null && pendingDownloads.contains(fromId));
    }

    final void broadcastDownloading(String fromId, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADING);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromId);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }


    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name and the key under EXTRA_FILE.
     */
    final void broadcastStatusChange(String fromId, CacheItem.CacheStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
        broadcast.putExtra(AudioCacheService.EXTRA_FILE, fromId);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attached to each map this service makes current; every status change stamps lastChangeTime,
     * so the next saveIfChanged writes, and then reaches listeners by broadcast and the direct
     * listener when one is set.
     */
    private CacheStatusProvider.StatusListener statusCallback = new CacheStatusProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Binding hands out a ServiceBinder around this instance; returning true from onUnbind asks
     * the system to call onRebind when clients bind again.
     */
    @Override public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    @Override public boolean onUnbind(Intent intent) { return true; }
    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The static AudioCacheMap.directory is set to the app-specific external Podcasts folder;
        // getExternalFilesDir returns null when that storage is missing, which String.valueOf
        // turns into the text null.
        AudioCacheMap.directory = String.valueOf(getExternalFilesDir(Environment.DIRECTORY_PODCASTS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the shared EMPTY one is replaced, so the status callback attached next
        // belongs to a map of this instance.
        if (this.cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(deleteCallback);
        }

        this.cacheMap.statusCallback = statusCallback;

        // Each receiver is registered once per instance with the local broadcast manager, so only
        // broadcasts sent within this process reach it; the saver and loader registrations also
        // reset savingFile and loadingFile.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);

        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                loadingFile = "";
            }
        }


        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev453956.app1042916.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }

    }
    @Override public void onLowMemory() {
        super.onLowMemory();
    }
    @Override public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFile = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The receivers are gone before this final save starts, so its result reaches no receiver
        // of this instance.
        saveIfChanged();

        // A registered map outlives this instance in the static registry; dropping its callbacks
        // stops it from calling into the destroyed service, and the next instance attaches its own
        // when it activates the map.
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteCallback = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }


    /**
     * Dispatches by action; every path returns START_NOT_STICKY, so the system does not recreate
     * the service after killing it just to redeliver a start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without a filename the current file is used; if none is current either, the name
            // stays null or empty and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0)
                    filename = this.currentFile;
            }
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasUnsavedChanges()) {
                    saveFile(filename);
                }
            } else {
                saveFile(filename);
            }
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0)
                    filename = this.currentFile;
            }
            startLoader(filename);
            return START_NOT_STICKY;
        }

        if (action.equals(ACTION_SET_ITEM)) {
            return START_NOT_STICKY;
        }


        // Download requests carry the same extras as FileDownloader's start intent; OVERWRITE here
        // becomes the force flag of startDownloadWithAutoplay.
        if (action.equals(ACTION_DOWNLOAD)) {
            String fromId = intent.getStringExtra(EXTRA_FROM_URI);
            boolean force = intent.getBooleanExtra("com.mivorio.dev453956.app1042916.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT");
            startDownloadWithAutoplay(fromId, force, autoPlay, autoPlayIntent);
            return START_NOT_STICKY;
        }

        // The result of deleteFile is dropped; listeners learn the outcome from a DELETED or ERROR
        // broadcast, or not at all when the file was already missing.
        if (action.equals(ACTION_DELETE)) {
            String fromId = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(fromId);
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

}
