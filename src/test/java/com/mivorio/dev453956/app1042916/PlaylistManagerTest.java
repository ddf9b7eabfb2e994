/*
 * Drives the playlist manager service end to end against a local HTTP server that serves a full
 * RSS feed, a partial feed, plain text and a 404. Each test sends one action intent (expand, load,
 * save or cancel) through run(). run() builds a fresh Manager, calls onHandleIntent on the test
 * thread, then idles the main looper so the local broadcasts land in the broadcasts list. The
 * manager's status is seen in two places: as the STATUS extra on broadcasts, and as the strings a
 * listener records from its shared preferences. setUp must run first: it starts the server, points
 * Manager.feed at it and makes the empty root playlist current.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Playlists through Podcast39117_PlaylistManager; the other three managers share the path. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from this prefix, for example PREFIX + "action.EXPAND"
     * and PREFIX + "broadcast.ERROR". Extras use EXTRA instead, so the two prefixes are not
     * interchangeable.
     */
    static final String PREFIX = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.";
    static final String EXTRA = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.";
    /**
     * Expand-with-save, save and load all share this file in the app's private files dir. KEY is
     * the playlist id on which the root playlist, the written files and the loaded broadcast all
     * agree.
     */
    static final String FILE = "Podcast39117_playlist.json";
    static final String KEY = "Podcast39117/podcast_playlist_1042916_453956_39117";
    /**
     * The first item has every field, including an itunes duration in h:mm:ss. The second has a
     * CDATA title, no description, an enclosure without a type and a plain-seconds duration, so
     * both duration forms and missing fields are exercised.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>The Show</title><itunes:author>Ann</itunes:author><description>About it</description>"
            + "<category>News</category><image><url>http://img/show.png</url><title>logo</title></image>"
            + "<item><title>One</title><description>First</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://audio/1.mp3\" type=\"audio/mpeg\"/><itunes:duration>1:02:03</itunes:duration></item>"
            + "<item><title><![CDATA[Two]]></title><enclosure url=\"http://audio/2.mp3\"/><itunes:duration>45</itunes:duration></item>"
            + "</channel></rss>";

    /** The module's manager with its feed entry pointing at the test server. */
    public static class Manager extends Podcast39117_PlaylistManager {
        /**
         * Static because Robolectric creates the service instances itself. Every Manager built in
         * run() reads the value set before it, and Podcast39117Test sets it too.
         */
        static String feed;

        @Override
        public Resources getResources() {
            // Every resource lookup the service makes passes through here, so the feed entry is
            // replaced before any intent is handled.
            return PodcastRun.withFeed(super.getResources(), R.array.Podcast39117_track_files, feed);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver in delivery order. run() clears it before each intent and returns the
     * first entry.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every string the manager writes to its preferences, in order, so a status such as EXPANDED
     * stays visible after the stored status has moved on to SAVED.
     */
    final List<String> statuses = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));
    HttpServer server;
    /**
     * requested is counted down by each server request, so a test can wait until the manager has
     * started fetching; answer gates the reply. With its default count of 0 the handler answers at
     * once; the cancel test swaps in a count of 1 to hold the response open.
     */
    CountDownLatch requested = new CountDownLatch(1);
    CountDownLatch answer = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent whose categories are not all in the filter does not match, so the default
        // category is added in case the manager's broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // Only these five actions are collected; anything else the manager broadcasts is ignored
        // by the tests.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Mode 0 is private mode. The listener captures each status the manager writes to this
        // file during a run.
        app.getSharedPreferences("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(statusListener);
        // Port 0 lets the system pick a free port; url() reads back the bound one, so no port is
        // hard-coded.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before waiting, so a test can tell the request has arrived while the reply
            // is still held back.
            requested.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Only /feed and /partial get XML; every other path, including /text and /missing,
            // gets the plain text body. Only /missing answers 404, so /text is a 200 that is not a
            // feed.
            byte[] body = (path.equals("/feed") ? FEED : path.equals("/partial") ? PARTIAL : "this is not a feed").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every test expands from the full feed unless it repoints this field.
        Manager.feed = url("/feed");
        // Each test starts with an empty current playlist under KEY, which the error test later
        // checks is still empty.
        Podcast39117_PlaylistManager.setCurrentPlaylist(rootPlaylist());
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The empty playlist a list screen makes current before it asks for an expansion. */
    static Playlist rootPlaylist() {
        // No tracks are added, so the built playlist has size 0; only key, expand mode and item
        // class name are set.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = KEY;
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.itemClassName = "com.mivorio.dev453956.app1042916.Podcast39117_Episode";
        return expander.build();
    }

    static Intent expandIntent() {
        // The extras name the track resource arrays the manager reads. With SAVE_AFTER_EXPANDING
        // true, a successful expansion writes FILE and leaves the stored status at SAVED.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39117_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39117_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39117_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39117_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static Intent loadIntent(long maxAge) {
        // maxAge is in milliseconds; the tests pass one day to reject old files and 0 to load
        // regardless of age.
        return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Runs one intent through a new manager instance and delivers its broadcasts. */
    Intent run(Intent intent) {
        broadcasts.clear();
        // onHandleIntent is called directly on the test thread, so the whole action finishes
        // before the next line rather than on the IntentService worker.
        Robolectric.buildService(Manager.class, intent).create().get().onHandleIntent(intent);
        // Local broadcasts are posted to the main looper; idling it delivers them into broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the manager sent nothing, so a silent manager fails the test.
        return broadcasts.get(0);
    }

    static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    void writeFile(long timestamp) throws Exception {
        // Mode 0 replaces any earlier file. The JSON holds only timestamp, id and an empty item
        // list, which is enough for the age and existence checks.
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"" + KEY + "\",\"items\":[]}").getBytes("UTF-8"));
        }
    }

    @Test
    public void expandFetchesTheFeedAndSavesItsEpisodesWithTheChannel() throws Exception {
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(expandIntent()).getAction());
        // The status preference passes through EXPANDED before the save step leaves SAVED behind.
        assertTrue(statuses.contains("EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, Podcast39117_PlaylistManager.getStatus(app));

        // The file is read back directly with PlaylistLoader rather than through a LOAD intent, so
        // this checks exactly what the expansion wrote.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist saved = loader.createPlaylist(app);
        assertEquals(KEY, saved.id);
        // The channel's title, itunes author, description, category and image url fill name,
        // author, description, category and imageUrl.
        assertEquals("The Show|Ann|About it|News|http://img/show.png",
                saved.name + "|" + saved.author + "|" + saved.description + "|" + saved.category + "|" + saved.imageUrl);
        assertEquals(2, saved.size());
        AudioItem one = saved.getItem(0);
        // The h:mm:ss duration becomes seconds: 1:02:03 gives 1 × 3600 + 2 × 60 + 3 = 3723.
        assertEquals("One|First|http://audio/1.mp3|Mon, 01 Jan 2024 10:00:00 GMT|3723",
                one.title + "|" + one.description + "|" + one.uri + "|" + one.pubDate + "|" + one.duration);
        assertTrue(one.isRemote());
        // The CDATA title reads as plain text and the uri comes from the untyped enclosure. A bare
        // 45 stays 45 seconds.
        assertEquals("Two|http://audio/2.mp3|45", saved.getItem(1).title + "|" + saved.getUri(1) + "|" + saved.getItem(1).duration);
    }

    @Test
    public void loadBringsTheEpisodesBackAndHandsThemToThePlayer() {
        run(expandIntent());
        // The player starts on an empty playlist with the same key as the one being loaded.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(rootPlaylist());

        // createLoadIntent is the manager's own builder, so this covers its extras instead of
        // loadIntent's.
        Intent loaded = run(Podcast39117_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(KEY, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Podcast39117_PlaylistManager.getCurrentPlaylist();
        assertEquals("One", playlist.getItem(0).title);
        assertEquals("Two", playlist.getItem(1).title);
        // The player ends up holding the very instance the manager made current, not an equal
        // copy.
        assertSame(playlist, player.get().getPlaylist());
        player.destroy();
    }

    @Test
    public void loadRefusesOldFutureAndMissingFiles() throws Exception {
        // One day is 86,400,000 ms.
        long day = 24 * 60 * 60 * 1000L;
        // Two days old against a one-day limit gives PLAYLIST_NOT_LOADED with status STALE.
        writeFile(System.currentTimeMillis() - 2 * day);
        Intent old = run(loadIntent(day));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", old.getAction());
        assertEquals("STALE", status(old));
        // A max age of 0 loads the same file, so 0 switches the age check off.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", run(loadIntent(0)).getAction());

        // A timestamp a day in the future is also rejected as STALE under a one-day limit.
        writeFile(System.currentTimeMillis() + day);
        assertEquals("STALE", status(run(loadIntent(day))));

        app.deleteFile(FILE);
        Intent missing = run(loadIntent(day));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));
    }

    @Test
    public void aPlaylistFileThatIsNotJsonEndsTheLoadInErrorLoading() throws Exception {
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Each of the four manager classes is built directly rather than through Manager, and the
        // outcome is read from the stored status, not from a broadcast. Podcast39119 exposes that
        // status as readStatus.
        Intent load = Podcast39117_PlaylistManager.createLoadIntent(app, FILE);
        Robolectric.buildService(Podcast39117_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast39117_PlaylistManager.getStatus(app));
        load = Podcast39118_PlaylistManager.createLoadIntent(app, FILE);
        Robolectric.buildService(Podcast39118_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast39118_PlaylistManager.getStatus(app));
        load = Podcast39119_PlaylistManager.createLoadIntent(app, FILE);
        Robolectric.buildService(Podcast39119_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast39119_PlaylistManager.readStatus(app));
        load = Podcast39418_PlaylistManager.createLoadIntent(app, FILE);
        Robolectric.buildService(Podcast39418_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals(PlaylistStatus.ERROR_LOADING, Podcast39418_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFeedThatIsMissingOrNotRssEndsInErrorExpanding() {
        // /missing answers 404 and /text answers 200 with text that is not RSS. Both must end in
        // the ERROR broadcast with status ERROR_EXPANDING.
        for (String path : new String[] {"/missing", "/text"}) {
            Manager.feed = url(path);
            Intent error = run(expandIntent());
            assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", status(error));
        }
        // A failed expansion leaves the empty root playlist from setUp as the current one.
        assertEquals(0, Podcast39117_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelDuringAnExpansionEndsCancelled() throws Exception {
        // With a count of 1 the server holds every reply until answer.countDown().
        answer = new CountDownLatch(1);
        Manager manager = Robolectric.buildService(Manager.class).create().get();
        // The expansion runs on its own thread because it blocks inside the feed request.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent()));
        worker.start();
        // Waits until the feed request is in flight, so the cancel really arrives mid-expansion.
        requested.await();
        // The cancel goes through onStartCommand on this thread while the worker is still blocked.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        // Releasing the reply only after the cancel was sent keeps the expansion from finishing
        // first.
        answer.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
        // Even with SAVE_AFTER_EXPANDING set, a cancelled expansion writes no file.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistForALaterLoad() {
        // Tracks are given as parallel arrays of files, titles, descriptions and types; the second
        // is a relative file of type asset.
        Playlist playlist = new Playlist.PlaylistExpander(KEY, "Mine").addTracks(
                new String[] {"http://audio/a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"},
                new String[] {"remote", "asset"}).build();
        Podcast39117_PlaylistManager.setCurrentPlaylist(playlist);
        Intent saved = run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());

        // Clearing the current playlist makes sure the loaded one comes from the file, not from
        // memory.
        Podcast39117_PlaylistManager.setCurrentPlaylist(null);
        // Max age 0 loads the file just written, whatever its timestamp.
        run(loadIntent(0));
        Playlist loaded = Podcast39117_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(playlist));
        // The asset type of the second track survives the save and the load.
        assertTrue(loaded.getItem(1).isAsset());
    }

    /**
     * There is no channel title and no namespace declaration. The first item has no enclosure, and
     * the second has a duration that is not a number.
     */
    static final String PARTIAL = "<rss><channel><item><title>No audio</title></item>"
            + "<item><title>Bare</title><enclosure url=\"http://audio/bare.mp3\"/><itunes:duration>soon</itunes:duration></item>"
            + "</channel></rss>";

    @Test
    public void feedItemsLackingFieldsKeepWhatTheyHave() {
        // The feed type makes build() fetch the URL on this thread. Titles and descriptions are
        // null because the feed supplies them.
        Playlist playlist = new Playlist.PlaylistExpander(KEY, "Fallback").addTracks(
                new String[] {url("/partial")}, null, null, new String[] {"feed"}).build();
        // The feed has no channel title, so the name given to the expander stays.
        assertEquals("Fallback", playlist.name);
        // The item without an enclosure is dropped, leaving one.
        assertEquals(1, playlist.size());
        AudioItem bare = playlist.getItem(0);
        // An unparseable duration such as soon becomes 0.
        assertEquals("Bare|http://audio/bare.mp3|0", bare.title + "|" + bare.uri + "|" + bare.duration);
        assertNull(bare.pubDate);
        assertNull(bare.description);
    }
}
