/*
 * Runs the cache services end to end under Robolectric against a local HTTP server. Tests call
 * AudioCacheService directly, while the helpers hand each intent the app starts to a single
 * instance per service class with Android-style start ids. runUntil drives that delivery and the
 * main looper until a broadcast condition holds and every IntentService has finished its last
 * intent; a receiver records every broadcast for received() to filter by action and key.
 * endProcess acts as the process dying, so tests can check what survives in files.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives AudioCacheService, FileDownloader and the cache-file services as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action names are spelled out in full, so the receiver only hears the services' broadcasts
     * when their strings match exactly.
     */
    private static final String PFX = "com.mivorio.dev453956.app1042916.";
    private static final String DOWNLOADED = PFX + "AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = PFX + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String ERROR = PFX + "AudioCache.broadcast.ERROR";
    private static final String DELETED = PFX + "AudioCache.broadcast.DELETED";
    private static final String SAVED = PFX + "AudioCache.broadcast.SAVED";
    private static final String LOADED = PFX + "AudioCache.broadcast.LOADED";
    private static final String PROGRESS = PFX + "FileDownloader.broadcast.PROGRESS";
    private static final String CANCELLED = PFX + "FileDownloader.broadcast.CANCELLED";
    /**
     * 3 << 20 is 3 MiB (3,145,728 bytes); no other path reaches this length, since the other
     * bodies are multiples of 1000.
     */
    private static final int BIG = 3 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Counts every request the server receives; the already-in-cache test expects it to stay 0.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * halfSent opens once /big.mp3's first MiB is flushed; release lets the server send the
     * remaining 2 MiB, or the handler stops waiting after 10 seconds.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    /** /a.mp3 and /b.mp3 are audio; /big.mp3 stops after 1 MiB until released; /page is html. */
    @Before
    public void setUp() throws Exception {
        // StorageUtils.isAvailable only passes when the state is MEDIA_MOUNTED, so each test
        // starts with storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/page")) {
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    // 6 is the byte length of "<html>", the only body sent for this page.
                    exchange.sendResponseHeaders(200, 6);
                    out.write("<html>".getBytes());
                } else {
                    byte[] body = served(path);
                    exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    // For the large body the connection stays open mid-transfer until the test
                    // lets it finish, so a cancel can arrive while the download is running.
                    if (body.length == BIG) {
                        out.write(body, 0, 1 << 20);
                        out.flush();
                        halfSent.countDown();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(body, 1 << 20, body.length - (1 << 20));
                    } else {
                        out.write(body);
                    }
                }
            } catch (Exception e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        // The filter takes all eight actions; DEFAULT is added because an intent matches only if
        // every category it carries is in the filter.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {DOWNLOADED, ALREADY_IN_CACHE, ERROR, DELETED, SAVED, LOADED, PROGRESS, CANCELLED})
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so broadcasts only grows while that
        // looper runs, as in runUntil.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but not started; tests call its methods directly, and deliver()
        // routes intents for it to this same instance.
        service = newService();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        endProcess();
    }

    /** Ends the services and forgets what the process kept in memory. */
    private void endProcess() {
        // Destroying every controller, dropping the start ids and draining started but undelivered
        // intents leaves nothing for a later deliver() to reach.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
        lastStartIds.clear();
        while (shadowOf(app).getNextStartedService() != null) {
            // dropped with the process
        }
        // Both cache file names the tests use get null, replacing any map registered during the
        // test, such as the module map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast39117_cache.dat", null);
    }

    private AudioCacheService newService() {
        // Registered under its class name so deliver() hands intents for AudioCacheService to this
        // instance instead of building a second one.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    private String url(String path) {
        // The same string is the download key and the FROM_URI extra that received() matches.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] served(String path) {
        // Bodies are 1000 bytes per path character: /a.mp3 and /b.mp3 are 6000 bytes each, and
        // /big.mp3 is BIG.
        byte[] body = new byte[path.equals("/big.mp3") ? BIG : 1000 * path.length()];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) (i * 31 + path.hashCode());
        return body;
    }

    /** Hands every started service its intent, one instance per service class as Android does. */
    private void deliver() throws Exception {
        Intent intent;
        // getNextStartedService removes the intent from the queue, so each one is delivered once,
        // in the order it was started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                // Only the first intent for a class builds and creates the service; that intent is
                // still passed to startCommand below like every other one.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Start ids count up from 1 per class, e.g. 1, 2, 3 for three intents to one service;
            // runUntil compares the last one with the id passed to stopSelf.
            int startId = lastStartIds.getOrDefault(name, 0) + 1;
            lastStartIds.put(name, startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    /**
     * Delivers started services and lets the main looper run, until the condition holds and each
     * IntentService has handled all it was given.
     */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // A ten-second deadline on wall time, since the server answers on its own threads.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            boolean handled = true;
            for (Map.Entry<String, Integer> started : lastStartIds.entrySet()) {
                Service s = services.get(started.getKey()).get();
                // An IntentService calls stopSelf with each intent's start id once it is handled,
                // so a match with the last id given means its queue is empty; other services are
                // not checked.
                handled &= !(s instanceof IntentService) || shadowOf(s).getStopSelfId() == started.getValue();
            }
            // Also waits for services started during this pass, which the next deliver() would
            // hand out.
            if (handled && condition.getAsBoolean() && shadowOf(app).peekNextStartedService() == null)
                return;
            Thread.sleep(10);
        }
        // The message lists every broadcast seen so far.
        fail("timed out; broadcasts: " + broadcasts);
    }

    private List<Intent> received(String action, String key) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // A null key matches every intent; otherwise the key must equal the FROM_URI or the
            // FILE extra.
            boolean forKey = key == null || key.equals(intent.getStringExtra(PFX + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(PFX + "extra.FILE"));
            if (intent.getAction().equals(action) && forKey)
                found.add(intent);
        }
        return found;
    }

    /** Puts a downloaded file for the key into the service's cache, as a finished download leaves it. */
    private File cache(String key) throws Exception {
        // Writes /a.mp3's 6000 bytes whatever the key, then records the path before marking the
        // key in cache.
        String path = service.cacheMap.createFilePath(key);
        new File(service.cacheMap.cacheDirectory()).mkdirs();
        Files.write(new File(path).toPath(), served("/a.mp3"));
        service.cacheMap.setPendingPath(key, path);
        service.cacheMap.setInCache(key, true);
        return new File(path);
    }

    @Test
    public void downloadsTwoEpisodesWithProgressIntoTheCache() throws Exception {
        String[] keys = {url("/a.mp3"), url("/b.mp3")};
        for (String key : keys)
            assertTrue(service.startDownload(key, false));
        runUntil(() -> received(DOWNLOADED, null).size() == 2);

        for (String key : keys) {
            // The key's last path segment, e.g. /a.mp3, rebuilds the expected body: 6000 bytes,
            // which the last progress broadcast must report as both done and total.
            long size = served(key.substring(key.lastIndexOf('/'))).length;
            List<Intent> progress = received(PROGRESS, key);
            Intent last = progress.get(progress.size() - 1);
            assertEquals(size, last.getLongExtra(PFX + "extra.PROGRESS_BYTES", 0));
            assertEquals(size, last.getLongExtra(PFX + "extra.TOTAL_BYTES", 0));
            assertEquals(1, received(DOWNLOADED, key).size());
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(key));
            CacheItem item = service.getCacheItem(key);
            assertTrue(item.inCache);
            assertArrayEquals(served(key.substring(key.lastIndexOf('/'))),
                    Files.readAllBytes(new File(service.getFullPath(item.fileName)).toPath()));
        }
        // Foreground mode has ended once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedDownloadAnswersAlreadyInCacheAndFetchesNothing() throws Exception {
        String key = url("/a.mp3");
        File file = cache(key);
        assertTrue(service.startDownload(key, false));
        runUntil(() -> !received(ALREADY_IN_CACHE, key).isEmpty());

        assertEquals(file.getPath(), received(ALREADY_IN_CACHE, key).get(0).getStringExtra(PFX + "extra.TO_PATH"));
        // No request reached the server and FileDownloader was never built, so the cached file
        // alone answered the download.
        assertEquals(0, requests.get());
        assertFalse(services.containsKey(FileDownloader.class.getName()));
        // no "Downloading" notification left behind for a download that never started
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notFoundAndHtmlEndInErrorWithTheirMessageAndNoFile() throws Exception {
        String missing = url("/missing.mp3");
        String page = url("/page");
        // Both keys are started at once; the server answers one with 404 and the other with an
        // html content type.
        service.startDownload(missing, false);
        service.startDownload(page, false);
        runUntil(() -> received(ERROR, null).size() == 2);

        assertEquals("404 Not Found", received(ERROR, missing).get(0).getStringExtra(PFX + "extra.ERROR_MESSAGE"));
        assertEquals("Unacceptable content-type.", received(ERROR, page).get(0).getStringExtra(PFX + "extra.ERROR_MESSAGE"));
        for (String key : new String[] {missing, page}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(key));
            // getFilePath gives where the file would be kept, and nothing may be left there after
            // an error.
            assertFalse(new File(service.getFilePath(key)).exists());
        }
    }

    @Test
    public void cancellingARunningDownloadKeepsNoPartialFile() throws Exception {
        String key = url("/big.mp3");
        service.startDownload(key, false);
        // This deliver() starts the download, whose transfer then blocks at the end of the first
        // MiB.
        deliver();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(key);
        // The cancel is delivered while the server still holds back the last 2 MiB, so the
        // download cannot complete before it.
        deliver();
        // Releasing the server lets the blocked transfer end, so the download can report
        // CANCELLED.
        release.countDown();
        runUntil(() -> !received(CANCELLED, key).isEmpty());

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getStatus(key));
        // A cancelled download is not reported as an error.
        assertTrue(received(ERROR, null).isEmpty());
        assertFalse(service.isAvailable(key));
        assertFalse(new File(service.getFilePath(key)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelAllWithOnlyTheActionIsAnsweredCancelled() throws Exception {
        // The intent carries only the action and no data; received() is asked with a null key, so
        // any CANCELLED broadcast satisfies the wait.
        app.startService(new Intent(PFX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        runUntil(() -> !received(CANCELLED, null).isEmpty());
    }

    @Test
    public void deletingACachedFileRemovesIt() throws Exception {
        String key = url("/a.mp3");
        File file = cache(key);
        // deleteFile returns true when it takes the request; the test waits for DELETED before
        // looking at the file.
        assertTrue(service.deleteFile(key));
        runUntil(() -> !received(DELETED, key).isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isAvailable(key));
        // A deleted key goes back to READY rather than staying DOWNLOADED.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(key));
    }

    @Test
    public void deleteEndingAfterTheServiceIsGoneUpdatesItsMap() throws Exception {
        String key = url("/a.mp3");
        File file = cache(key);
        // The live service's map is kept so it can be checked after endProcess destroys that
        // service.
        AudioCacheMap map = service.cacheMap;
        assertTrue(service.deleteFile(key));
        // The process ends after deleteFile has returned but before the main looper has run to
        // deliver DELETED.
        endProcess();
        runUntil(() -> !received(DELETED, key).isEmpty());

        assertFalse(file.exists());
        assertFalse(map.isCached(key));
        assertEquals(CacheItem.CacheStatus.READY, map.getStatus(key));
    }

    @Test
    public void cacheMapSurvivesARestartAndMergesAModuleFile() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        // Key a gets progress 1234 and PAUSED, then SAVE_CACHE is handed straight to
        // onStartCommand to write audio_cache.dat.
        service.setProgressWithStatus(a, 1234, CacheItem.CacheStatus.PAUSED);
        service.onStartCommand(new Intent(PFX + "AudioCache.action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "audio_cache.dat"), 0, 1);
        // a module's own cache file, as the module screens kept it
        AudioCacheMap module = new AudioCacheMap(null);
        module.setStatus(b, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheService.registerCacheMap("Podcast39117_cache.dat", module);
        // AudioCacheSaver gets only the file name; the test expects it to write the map registered
        // under that name, and waits for its single SAVED.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "Podcast39117_cache.dat"));
        runUntil(() -> received(SAVED, null).size() == 1);
        File moduleFile = app.getFileStreamPath("Podcast39117_cache.dat");
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists() && moduleFile.exists());

        // From here only the two files carry the state into the restarted service.
        endProcess();
        AudioCacheService restarted = newService();
        restarted.switchFile("audio_cache.dat");
        restarted.loadAndMerge("Podcast39117_cache.dat");
        // Two LOADED broadcasts, one per file, and the module file deleted after its merge end the
        // wait.
        runUntil(() -> received(LOADED, null).size() == 2 && !moduleFile.exists());

        // Key a's saved progress and status and key b's merged status all survive the restart.
        assertEquals(1234, restarted.getProgress(a));
        assertEquals(CacheItem.CacheStatus.PAUSED, restarted.getStatus(a));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, restarted.getStatus(b));
    }
}
