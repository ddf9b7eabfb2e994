/*
 * Drives module tests end to end under Robolectric. The constructor starts a local HTTP server
 * that answers from the content map and binds the two audio services; feed and audio then fill in
 * what the server and the shadow media player answer. openFromHome, open and tap walk the screens,
 * while deliver, runUntil and play stand in for Android's service dispatch and the passing of
 * time. services and startIds are shared by deliver and runUntil to tell whether an IntentService
 * has finished. close has to run after each test so screens, services, the server and both cache
 * registrations are torn down.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs a podcast module as its user does, for the module tests: a server on 127.0.0.1 with the
 * feed and the audio, the app's services created, bound and handed every intent the screens start,
 * and the module's list screen opened from the home screen.
 */
final class PodcastRun {
    /**
     * bind prepends this to an action, so "audio.action.START" becomes PFX + "audio.action.START".
     */
    static final String PFX = "com.mivorio.dev453956.app1042916.";
    /**
     * Duration in milliseconds given to every audio registered by audio(): 60000 ms is the 1:00
     * that feed() writes as each episode's itunes:duration.
     */
    static final int LENGTH = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final HttpServer server;
    /**
     * Keyed by request path, such as "/feed". The server handler reads it for every request, and a
     * path with no entry is answered with 404.
     */
    final Map<String, byte[]> content = new HashMap<>();
    /**
     * Keyed by the class name the app started, not by a substitute's name, so deliver finds a
     * substituted service again under the app's name.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last start id handed to each service name. deliver counts from 0, so the first start gets id
     * 1, and the value is compared with getStopSelfId to see whether an IntentService has handled
     * everything.
     */
    final Map<String, Integer> startIds = new HashMap<>();
    /** Service classes run in place of the app's, e.g. a playlist manager reading the test's feed address. */
    final Map<String, Class<? extends Service>> substitutes = new HashMap<>();
    /** Holds the answer for a path that ends in "slow.mp3" after its first half, until counted down. */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Counted down once the first half of a slow.mp3 answer is flushed, so a test can wait until a
     * download is under way. Both latches start at 1, so once open they stay open: later slow
     * answers neither signal again nor wait.
     */
    final CountDownLatch slowHalfSent = new CountDownLatch(1);
    /**
     * Every screen opened during the run, kept so close can end each of them.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final AudioCacheService cache;
    final AudioService player;

    PodcastRun() throws Exception {
        // Set before any service is created, so a storage-state check made while the services
        // start already sees storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back. A backlog of 0 asks for
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = content.get(exchange.getRequestURI().getPath());
            try (OutputStream out = exchange.getResponseBody()) {
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                // The type is chosen by the first byte. A body starting with '<' (the feed) is
                // sent as RSS; anything else, including the zero-filled audio from audio() and an
                // empty body, is sent as audio/mpeg.
                exchange.getResponseHeaders().add("Content-Type", body.length > 0 && body[0] == '<' ? "application/rss+xml" : "audio/mpeg");
                // The full length is declared even for a slow answer, so the client sees an
                // unfinished body until the second half comes.
                exchange.sendResponseHeaders(200, body.length);
                // For a path ending in slow.mp3 only half is sent first: 1000 bytes gives 500 now
                // and 500 later, and 1001 bytes gives 500 now and 501 later.
                int half = exchange.getRequestURI().getPath().endsWith("slow.mp3") ? body.length / 2 : body.length;
                out.write(body, 0, half);
                if (half < body.length) {
                    out.flush();
                    slowHalfSent.countDown();
                    // Waits for at most 10 seconds; if the latch is not counted down by then, the
                    // rest is sent anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body, half, body.length - half);
                }
            } catch (Exception e) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        // The cache is bound before the player, and audio() reads cache.cacheMap. Both are bound
        // here, before any screen opens, so a bindService made while a screen is created connects
        // to these instances.
        cache = bind(AudioCacheService.class, "AudioCache.action.START");
        player = bind(AudioService.class, "audio.action.START");
    }

    /** Creates the service and has every bindService of the app's start intent connect to it. */
    private <T extends Service> T bind(Class<T> type, String action) {
        // The service is only created, not started. It is kept under its class name, so deliver
        // sends start commands to this same instance instead of building a second one.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(PFX + action, null, app, type);
        // Only a bindService made with an intent matching this action, component and context setup
        // is connected to the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                controller.get().onBind(intent));
        return controller.get();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves an RSS feed at /feed whose episodes are {title, audio path} pairs. */
    void feed(String[]... episodes) throws Exception {
        // Each episode gets the same pubDate and a 1:00 duration, and its enclosure points at this
        // server through url().
        StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>Show</title>");
        for (String[] episode : episodes)
            rss.append("<item><title>").append(episode[0]).append("</title><description>About ").append(episode[0])
                    .append("</description><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate><enclosure url=\"")
                    .append(url(episode[1])).append("\" type=\"audio/mpeg\"/><itunes:duration>1:00</itunes:duration></item>");
        // The body starts with '<', so the server answers it with the RSS content type.
        content.put("/feed", rss.append("</channel></rss>").toString().getBytes("UTF-8"));
    }

    /** Serves audio at the path and lets the player play it from there and from its cached copy. */
    void audio(String path, int bytes) {
        // The audio body is that many zero bytes.
        content.put(path, new byte[bytes]);
        // The arguments are the duration (LENGTH) and a preparation delay of 0, so preparing
        // completes without waiting.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(path)), info);
        // The same info is registered for the remote URL and for the file path the cache map gives
        // that URL, so the shadow player knows the track whether it streams or plays a downloaded
        // copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.createFilePath(url(path))), info);
    }

    /** Opens the home screen as the launcher does and picks the screen with the given title. */
    <T extends Activity> ActivityController<T> openFromHome(Class<T> type, String title) throws Exception {
        // launch fails the test unless exactly one launcher activity is found.
        ActivityController<? extends Activity> launched = StartTest.launch();
        screens.add(launched);
        Activity home = launched.get();
        ListView list = home.findViewById(R.id.list);
        // Clicks every row whose text equals the title. If none matches, no screen is started, and
        // open finds no next intent.
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(list.getItemAtPosition(i)))
                shadowOf(list).performItemClick(i);
        return open(type, home);
    }

    /** Builds the screen that the given one started last. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Activity from) {
        // Takes the oldest started intent not yet consumed from this activity. If it names another
        // class, the test fails with the intent in the message.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(type.getName()))
            fail("started " + intent);
        // setup runs the screen through create, start and resume, so it comes back resumed and
        // visible.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen;
    }

    /** Hands every started service its intent, one instance per service class as Android does. */
    void deliver() throws Exception {
        Intent intent;
        // Drains the queue, including starts queued by services started earlier in this same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // An IntentService that has handled all it was given has stopped: a new start makes a new one.
            if (controller != null && controller.get() instanceof IntentService
                    && shadowOf(controller.get()).getStopSelfId() == startIds.get(name)) {
                controller.destroy();
                controller = null;
                startIds.remove(name);
            }
            if (controller == null) {
                // substitutes is keyed by the app's class name, so a substitute runs wherever the
                // app starts that service.
                Class<? extends Service> type = substitutes.containsKey(name) ? substitutes.get(name)
                        : Class.forName(name).asSubclass(Service.class);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            }
            // Ids count up per name from the last one given and begin again at 1 after a
            // replacement.
            int startId = startIds.getOrDefault(name, 0) + 1;
            startIds.put(name, startId);
            // The flags are 0, and the id is the one runUntil and the next deliver compare
            // against.
            controller.withIntent(intent).startCommand(0, startId);
        }
    }

    /** Delivers, runs the main looper and lets the IntentServices work until the condition holds. */
    void runUntil(BooleanSupplier condition) throws Exception {
        // The limit is ten seconds of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Delivering first means that services started during the previous looper round get
            // their intents before the checks below.
            deliver();
            // idle runs only the main-looper tasks already due; it does not move the clock
            // forward.
            shadowOf(Looper.getMainLooper()).idle();
            boolean handled = true;
            for (Map.Entry<String, Integer> started : startIds.entrySet()) {
                Service service = services.get(started.getKey()).get();
                // A service that is not an IntentService always counts as handled. An
                // IntentService counts only once it has stopped itself for its last start id.
                handled &= !(service instanceof IntentService) || shadowOf(service).getStopSelfId() == started.getValue();
            }
            // Returns only when three things hold at the same check: no IntentService is still
            // busy, no started service is waiting for delivery, and the condition is true.
            if (handled && shadowOf(app).peekNextStartedService() == null && condition.getAsBoolean())
                return;
            // The pause gives IntentService worker threads and the HTTP server time to progress
            // between checks.
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Lets the given time pass on the main looper, as while a track plays. */
    void play(long millis) throws Exception {
        // The first runUntil settles pending work. idleFor then advances the main looper's clock,
        // running everything that falls due on the way. The second runUntil settles whatever those
        // tasks started.
        runUntil(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runUntil(() -> true);
    }

    /** The rows of a list screen's recycler, laid out as on a phone. */
    static RecyclerView rows(Activity screen) {
        // A RecyclerView creates row views only when it is laid out, so without measure and layout
        // getChildAt would return no rows.
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    /** Whether the list screen has the given number of rows; one whose playlist has not come yet has none. */
    static boolean hasRows(Activity screen, int count) {
        // Before the playlist arrives the adapter is null, so the answer is false for every count.
        RecyclerView.Adapter<?> adapter = rows(screen).getAdapter();
        return adapter != null && adapter.getItemCount() == count;
    }

    /** The module's resources with its files array holding only the test's feed address. */
    static Resources withFeed(Resources res, final int filesRes, final String feed) {
        // Only getStringArray for filesRes is replaced. Every other lookup goes to the same
        // assets, display metrics and configuration as res.
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return id == filesRes ? new String[] {feed} : super.getStringArray(id);
            }
        };
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The title and status of the row, or of every row with -1. */
    static String row(ActivityController<? extends Activity> list, int index) {
        RecyclerView rows = rows(list.get());
        StringBuilder shown = new StringBuilder();
        // An index of -1 walks every laid-out child; any other index walks that one child only.
        // Each row adds its title and status with nothing between them, followed by ';', so two
        // rows might read "AReady;BReady;".
        for (int i = index < 0 ? 0 : index; i < (index < 0 ? rows.getChildCount() : index + 1); i++)
            shown.append(text(rows.getChildAt(i), R.id.title_text)).append(text(rows.getChildAt(i), R.id.status_text)).append(";");
        return shown.toString();
    }

    /** Long-presses the list's row and picks the entry of its menu with the given title. */
    static void pick(ActivityController<? extends Activity> list, int row, String entry) {
        pick(rows(list.get()).getChildAt(row), entry);
    }

    /** Long-presses the view and picks the entry of its menu with the given title. */
    static void pick(View view, String entry) {
        // The long press only queues the menu, so the looper is idled before the dialog is
        // fetched. The menu is a framework AlertDialog here, unlike the preference test's support
        // dialog.
        view.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every entry whose text matches. If none matches, nothing is clicked and the test
        // does not fail here.
        for (int i = 0; i < entries.getCount(); i++)
            if (entry.equals(entries.getItemAtPosition(i).toString()))
                shadowOf(entries).performItemClick(i);
    }

    /** Taps the list's row and opens the episode screen that the tap starts. */
    <E extends Activity> ActivityController<E> tap(ActivityController<? extends Activity> list, Class<E> episode, int row)
            throws Exception {
        rows(list.get()).getChildAt(row).performClick();
        // The list is paused and stopped, as Android does when a new screen covers it, before the
        // episode screen is built from the intent the tap started.
        list.pause().stop();
        ActivityController<E> screen = open(episode, list.get());
        // Settles the services the new screen started before the screen is handed back.
        runUntil(() -> true);
        return screen;
    }

    /** Ends the screens and services, so nothing of this run receives the next one's broadcasts. */
    void close() {
        // The state is read once, and each screen only goes through the steps it still needs. A
        // list that tap already stopped is CREATED, so it is only destroyed; a screen already
        // destroyed is skipped.
        for (ActivityController<? extends Activity> screen : screens) {
            Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
            if (state.isAtLeast(Lifecycle.State.RESUMED))
                screen.pause();
            if (state.isAtLeast(Lifecycle.State.STARTED))
                screen.stop();
            if (state.isAtLeast(Lifecycle.State.CREATED))
                screen.destroy();
        }
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
        // This includes the two services bound in the constructor as well as every one deliver
        // created.
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        // Both cache-file registrations are set to null, so static state from this run does not
        // carry into the next one.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Podcast39117_cache.dat", null);
    }
}
