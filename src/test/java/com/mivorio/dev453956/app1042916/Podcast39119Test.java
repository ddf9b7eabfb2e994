/*
 * Exercises the Podcast39119 list and episode screens end to end under Robolectric, with a
 * PodcastRun serving a three-entry feed and audio for two of its files. setUp fills the run and
 * swaps the module's playlist manager for the nested Manager, and tearDown nulls the static cache
 * map and current playlist. openList takes the row count to wait for, while the rows and shown
 * helpers read row text and toolbar menu visibility directly. Tests act through clicks, menu items
 * and picks, advance playback with run.play and poll with run.runUntil.
 */
package com.mivorio.dev453956.app1042916;

import static com.mivorio.dev453956.app1042916.PodcastRun.pick;
import static com.mivorio.dev453956.app1042916.PodcastRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Podcast module 39119, from the home screen through its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39119Test {
    /** The module's manager with its feed entry pointing at the test server. */
    public static class Manager extends Podcast39119_PlaylistManager {
        /**
         * Static because the substitute is registered as a class, so setUp assigns it before any
         * screen opens and every Manager instance reads the same URL.
         */
        static String feed;

        @Override
        public Resources getResources() {
            return PodcastRun.withFeed(super.getResources(), R.array.Podcast39119_track_files, feed);
        }
    }

    PodcastRun run;

    @Before
    public void setUp() throws Exception {
        run = new PodcastRun();
        // Row order is One, Slow, Lost, and only One and Slow get audio, so /lost.mp3 answers 404
        // Not Found and row 2 is the failing download.
        run.feed(new String[] {"One", "/1.mp3"}, new String[] {"Slow", "/slow.mp3"}, new String[] {"Lost", "/lost.mp3"});
        run.audio("/1.mp3", 3000);
        run.audio("/slow.mp3", 400000);
        run.substitutes.put(Podcast39119_PlaylistManager.class.getName(), Manager.class);
        Manager.feed = run.url("/feed");
    }

    @After
    public void tearDown() {
        run.close();
        AudioCacheService.registerCacheMap("Podcast39119_cache.dat", null);
        Podcast39119_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Every call here passes 3, the setUp feed's length, and reading before that many rows exist
     * could see a partial list.
     */
    ActivityController<Podcast39119> openList(int rows) throws Exception {
        ActivityController<Podcast39119> list = run.openFromHome(Podcast39119.class, "Podcast 39119");
        run.runUntil(() -> PodcastRun.hasRows(list.get(), rows));
        return list;
    }

    /** The title and status of every row. */
    static String rows(ActivityController<Podcast39119> list) {
        // Walks only the RecyclerView's attached children, appending title, then status, then a
        // semicolon, so an entry with no status shows as its bare title, as in One;.
        RecyclerView rows = PodcastRun.rows(list.get());
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText())
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.status_text)).getText()).append(";");
        return shown.toString();
    }

    /**
     * Checks visibility on the toolbar's menu, which is where the episode screen's cancel_download
     * and delete items are looked up.
     */
    static boolean shown(Activity screen, int item) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    @Test
    public void listShowsTheExpandedFeedThenTheSavedFileAndRefreshExpandsAgain() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        assertEquals("One;Slow;Lost;", rows(list));
        list.pause().stop().destroy();

        run.content.remove("/feed");
        ActivityController<Podcast39119> again = openList(3);
        assertEquals("One;Slow;Lost;", rows(again));

        // Refresh must replace the three rows with exactly these two, so the wait is for two rows.
        run.feed(new String[] {"New", "/1.mp3"}, new String[] {"Newer", "/slow.mp3"});
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        run.runUntil(() -> PodcastRun.hasRows(again.get(), 2));
        assertEquals("New;Newer;", rows(again));
    }

    @Test
    public void theEpisodeScreenAndTheListsControlsDriveThePlayer() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        ActivityController<Podcast39119_Episode> screen = run.tap(list, Podcast39119_Episode.class, 0);
        Podcast39119_Episode episode = screen.get();
        assertEquals("One|About One|1 of 3|1:00", text(episode, R.id.title_text) + "|" + text(episode, R.id.description_text)
                + "|" + text(episode, R.id.track_text) + "|" + text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        run.play(3500);
        assertEquals("Playing|0:03", text(episode, R.id.status_text) + "|" + text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        run.play(0);
        assertEquals("Paused", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run.play(0);
        assertEquals(30000, run.player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        run.play(0);
        assertEquals(0, run.player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.stop);
        run.play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, run.player.getState());

        screen.pause().stop().destroy();
        list.restart().resume();
        int[] controls = {R.id.play, R.id.next, R.id.pause, R.id.prev, R.id.play, R.id.stop};
        // Each value is the state name plus currentIndex + 1. Play starts One at index 0
        // (Playing1) and next moves to Playing2. Pause gives Paused2, prev returns to Playing1,
        // play keeps it and stop gives Stopped1.
        String[] states = {"Playing1", "Playing2", "Paused2", "Playing1", "Playing1", "Stopped1"};
        for (int i = 0; i < controls.length; i++) {
            list.get().findViewById(controls[i]).performClick();
            run.play(2500);
            assertEquals("control " + i, states[i], run.player.getState().name() + (run.player.currentIndex + 1));
            // After the first play and 2500 ms, the list's current time must read 0:02, with the
            // partial second dropped.
            if (i == 0)
                assertEquals("0:02", text(list.get(), R.id.time_current));
        }
    }

    @Test
    public void rowAndEpisodeMenusDownloadAndPlayCancelDeleteAndStream() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        pick(list, 0, "Download & play");
        run.runUntil(() -> run.player.isPlayingFromCache());
        assertEquals("One", run.player.getCurrentItem().title);
        pick(list, 1, "Stream");
        run.play(500);
        assertTrue(run.player.isStreaming() && run.player.currentIndex == 1);

        ActivityController<Podcast39119_Episode> slow = run.tap(list, Podcast39119_Episode.class, 1);
        shadowOf(slow.get()).clickMenuItem(R.id.download);
        run.deliver();
        assertTrue(run.slowHalfSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(slow.get(), R.id.cancel_download));
        // The cancel is delivered before slowRelease is counted down, so it is issued while the
        // transfer is held halfway, and Cancelled can only show after the release.
        shadowOf(slow.get()).clickMenuItem(R.id.cancel_download);
        run.deliver();
        run.slowRelease.countDown();
        run.runUntil(() -> "Cancelled".equals(text(slow.get(), R.id.status_text)));
        slow.pause().stop().destroy();

        // One was downloaded by Download & play at the start of this test, so its episode screen
        // offers Delete, which is picked here from the buttons view rather than the toolbar.
        list.restart().resume();
        ActivityController<Podcast39119_Episode> one = run.tap(list, Podcast39119_Episode.class, 0);
        assertTrue(shown(one.get(), R.id.delete));
        pick(one.get().findViewById(R.id.buttons), "Delete");
        run.runUntil(() -> "Deleted".equals(text(one.get(), R.id.status_text)));
        assertTrue(!run.cache.isAvailable(run.url("/1.mp3")));
    }

    @Test
    public void shareGoToCurrentShuffleRepeatAndSettings() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        // One is not playing yet, and its share text is matched exactly, ending with the episode
        // URL.
        pick(list, 0, "Share");
        assertEquals("Listening to One (Jan 1, 2024) " + run.url("/1.mp3"),
                shadowOf(list.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(list, 1, "Stream");
        run.play(500);
        shadowOf(list.get()).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.player.getShuffleMode());
        // With single repeat already set from the menu, one click on the repeat indicator moves it
        // on to repeating all episodes.
        shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_single);
        list.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getPlaylist().repeatMode);

        ActivityController<Podcast39119_Episode> screen = run.tap(list, Podcast39119_Episode.class, 0);
        Podcast39119_Episode episode = screen.get();
        // Go-to-current on One's episode screen switches that same screen to Slow, which was
        // streamed from row 1 earlier in this test.
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Slow", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(run.url("/slow.mp3")));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        run.open(PodcastPreferences.class, episode);
        // With DEFAULT_PLAY_MODE set to DOWNLOAD in the default preferences, pressing play on
        // One's screen must download One into the cache and show Downloaded.
        PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        screen.pause().stop().destroy();
        list.restart().resume();
        Podcast39119_Episode one = run.tap(list, Podcast39119_Episode.class, 0).get();
        one.findViewById(R.id.play).performClick();
        run.runUntil(() -> run.cache.isAvailable(run.url("/1.mp3")));
        assertEquals("Downloaded", text(one, R.id.status_text));
    }

    @Test
    public void anExpansionEndingWhileTheListIsStoppedHandsThePlayerTheNewEpisodes() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        pick(list, 0, "Stream");
        run.play(500);
        // The refresh keeps One and gives Slow's file the title New, then the list is stopped.
        // After run.play(0) the player's item 1 must carry the new title.
        run.feed(new String[] {"One", "/1.mp3"}, new String[] {"New", "/slow.mp3"});
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        list.pause().stop();
        run.play(0);
        assertEquals("New", run.player.getPlaylist().getItem(1).title);
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        pick(list, 0, "Stream");
        run.play(3500);
        ActivityController<Podcast39119_Episode> slow = run.tap(list, Podcast39119_Episode.class, 1);
        // Counting down slowRelease before the download starts means the slow transfer is not held
        // halfway, so it can run through to Downloaded.
        run.slowRelease.countDown();
        shadowOf(slow.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Downloaded".equals(text(slow.get(), R.id.status_text)));
        // Slow's stored progress must be 0 even though One played 3500 ms first, so One's position
        // is not recorded for Slow.
        assertEquals(0, run.cache.getProgress(run.url("/slow.mp3")));
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnBothScreens() throws Exception {
        ActivityController<Podcast39119> list = openList(3);
        pick(list, 2, "Download");
        run.runUntil(() -> "404 Not Found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Takes only row 2's part of the joined rows text and adds the separator back for the
        // comparison.
        assertEquals("LostError;", rows(list).split(";")[2] + ";");
        ActivityController<Podcast39119_Episode> episode = run.tap(list, Podcast39119_Episode.class, 2);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Error: 404 Not Found".equals(text(episode.get(), R.id.status_text)));
    }
}
