/*
 * Downloads one URL at a time to a file on the IntentService worker thread, reporting each stage
 * through LocalBroadcastManager: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the request extras and calls downloadFile, which opens the connection
 * through DownloadHelper and saves the body with a ProgressBroadcaster as listener. CANCEL intents
 * are caught in onStartCommand on the main thread, so they act while a download runs. There they
 * set the shared volatile cancelled flag and the current listener's flag, which onProgress hands
 * back to DownloadHelper. fromUri and timestamp record the running request so a cancel can be
 * matched against it.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Timestamp extra of the request being handled, 0 when none was sent; onStartCommand compares
     * a cancel's timestamp with it.
     */
    private volatile long timestamp;
    /**
     * Written on the worker thread and read on the main thread in onStartCommand, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Set by an accepted cancel or by onDestroy; read after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel flags only the transfer that is running.
     */
    volatile ProgressBroadcaster listener;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes the next onProgress of a running download return true to
        // DownloadHelper.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL is handled in onStartCommand; queued here it is no download request.
        if ("com.mivorio.dev453956.app1042916.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev453956.app1042916.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the caller opts out.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev453956.app1042916.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may itself be null here, and the ERROR broadcast then carries a null
            // FROM_URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // The cancel check comes first, so a download that finished but was cancelled meanwhile is
        // reported as CANCELLED. A null result means downloadFile already sent ERROR.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (result != null) {
            broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, so a cancel does not wait behind the download it
        // targets. super still queues it, which is why onHandleIntent skips CANCEL.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev453956.app1042916.FileDownloader.action.CANCEL")) {
                String urlToCancel = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                boolean yourProcess = true;
                long timestampToCancel = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TIMESTAMP", 0L);
                // A cancel stamped 100 against a running request stamped 200 belongs to an older
                // request and is ignored. A 0 on either side skips this check.
                if (timestampToCancel != 0 && timestamp != 0 && timestampToCancel < timestamp) {
                    yourProcess = false;
                }
                // A null URL cancels whatever is running. Otherwise the URL must be non-empty,
                // equal the current fromUri and not be older, so an empty string cancels nothing.
                if (urlToCancel == null || (urlToCancel.length() > 0 && urlToCancel.equals(fromUri) && yourProcess)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    // Ends the service, and onDestroy then sets the cancel flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resolves the target file, holds a Wi-Fi lock for the transfer and hands the body to
     * DownloadHelper. IOExceptions become an ERROR broadcast and a null return, while
     * IllegalArgumentException propagates to the caller.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent sourceIntent) {
        if (url == null || toPath == null) {
            return null;
        }
        File result = new File(toPath);

        if (result.isDirectory()) {
            // With no content disposition or MIME type, the name comes from the URL alone, e.g. a
            // URL ending in /a/report.pdf gives report.pdf.
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }
        // With overwrite false and the file present, no request is made and the existing file is
        // returned, so onHandleIntent reports it as DOWNLOADED.
        if (!overwrite && result.exists()) {
            return result;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire
                // however often it ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            broadcastDownloading(url, result.getAbsolutePath(), sourceIntent);

            // The listener gets its own copy of the source intent, whose extras it puts into every
            // PROGRESS broadcast.
            listener = new ProgressBroadcaster(url, new Intent(sourceIntent));
            // A cancel accepted since this request began flagged only the previous listener.
            listener.cancelled = cancelled;
            if (url == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadHelper.openConnection(url, acceptHeader, null, 30000, 60000);
            // When no connection is returned, nothing is saved, yet result is still returned.
            if (connection != null) {
                if (unacceptableTypes != null && DownloadHelper.isUnacceptableContentType(connection, unacceptableTypes)) {
                    // FileNotFoundException is an IOException, so a refused content type takes the
                    // ERROR path below.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.saveToFile(connection, result, listener);
            }
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // isHeld guards release, since acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * The source intent's extras are copied first so receivers can match the broadcast to their
     * request. FROM_URI and TO_PATH are put afterwards and override the copied values, and TO_PATH
     * is the resolved path including any guessed file name.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same layout as DOWNLOADING; TO_PATH is the absolute path of the saved file.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR_MESSAGE may be null when the exception carried no message.
     */
    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this sender checks getExtras for null, and it adds no TO_PATH.
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }
        broadcastIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Serves DownloadHelper's progress callbacks for one download and turns them into PROGRESS
     * broadcasts. Its own cancelled flag lets a cancel reach a transfer that is already running.
     */
    private final class ProgressBroadcaster implements DownloadHelper.ProgressListener {

        private Intent sourceIntent;
        private String fromUri;
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, so the threshold is then 2 MB.
         */
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Bytes between progress reports: 5% of the total, but never less than 2 MB.
        @Override
        public final int getThreshold() {
            // A 100 MB total gives 5 MB between reports, while a 10 MB total gives 0.5 MB and is
            // raised to 2 MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
