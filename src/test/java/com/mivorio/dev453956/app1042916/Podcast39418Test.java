/*
 * Exercises the Podcast39418 list and episode screens end to end under Robolectric, with a
 * PodcastRun serving a four-entry feed and audio for three of its files. setUp fills the run and
 * registers the nested Manager in place of the module's playlist manager. tearDown closes the run
 * and nulls the static cache map and current playlist. Each test opens the list from the home
 * screen and drives it and the episode screen by clicks, menu items and row picks. It then checks
 * views, toasts, intents, the cache and run.player after run.play or run.runUntil.
 */
package com.mivorio.dev453956.app1042916;

import static com.mivorio.dev453956.app1042916.PodcastRun.pick;
import static com.mivorio.dev453956.app1042916.PodcastRun.text;
import static com.mivorio.dev453956.app1042916.PodcastRun.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.SeekBar;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Podcast module 39418, from the home screen through its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39418Test {
    /** The module's manager with its feed entry pointing at the test server. */
    public static class Manager extends Podcast39418_PlaylistManager {
        /**
         * Static because Manager is registered by class, so setUp assigns it before openList and
         * getResources sees the test feed URL.
         */
        static String feed;

        @Override
        public Resources getResources() {
            // Delegates to PodcastRun.withFeed with the real resources, the track_files array id
            // and the feed URL, so that array is read through what withFeed returns.
            return PodcastRun.withFeed(super.getResources(), R.array.Podcast39418_track_files, feed);
        }
    }

    PodcastRun run;

    @Before
    public void setUp() throws Exception {
        run = new PodcastRun();
        // Rows run One, Two, Slow, Lost at indices 0 to 3, and /lost.mp3 gets no audio below,
        // which makes row 3 the failing download.
        run.feed(new String[] {"One", "/1.mp3"}, new String[] {"Two", "/2.mp3"}, new String[] {"Slow", "/slow.mp3"},
                new String[] {"Lost", "/lost.mp3"});
        run.audio("/1.mp3", 3000);
        run.audio("/2.mp3", 5000);
        run.audio("/slow.mp3", 400000);
        run.substitutes.put(Podcast39418_PlaylistManager.class.getName(), Manager.class);
        Manager.feed = run.url("/feed");
    }

    @After
    public void tearDown() {
        run.close();
        // Both registrations are static, so nulling them keeps this test's cache map and playlist
        // from reaching the next test.
        AudioCacheService.registerCacheMap("Podcast39418_cache.dat", null);
        Podcast39418_PlaylistManager.setCurrentPlaylist(null);
    }

    ActivityController<Podcast39418> openList() throws Exception {
        ActivityController<Podcast39418> list = run.openFromHome(Podcast39418.class, "Podcast 39418");
        // Waits for all four rows before any test reads or picks them.
        run.runUntil(() -> PodcastRun.hasRows(list.get(), 4));
        return list;
    }

    @Test
    public void listShowsTheExpandedFeedThenTheSavedFileAndRefreshExpandsAgain() throws Exception {
        ActivityController<Podcast39418> list = openList();
        assertEquals("One;Two;Slow;Lost;", row(list, -1));
        list.pause().stop().destroy();

        // Without the feed on the server, the reopened list can only show rows kept from the first
        // open.
        run.content.remove("/feed");
        ActivityController<Podcast39418> again = openList();
        assertEquals("One;Two;Slow;Lost;", row(again, -1));

        run.feed(new String[] {"New", "/2.mp3"});
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        run.runUntil(() -> PodcastRun.hasRows(again.get(), 1));
        assertEquals("New;", row(again, -1));
    }

    @Test
    public void theEpisodeScreenAndTheListsControlsDriveThePlayer() throws Exception {
        ActivityController<Podcast39418> list = openList();
        ActivityController<Podcast39418_Episode> screen = run.tap(list, Podcast39418_Episode.class, 1);
        Podcast39418_Episode episode = screen.get();
        assertEquals("Two|About Two|1:00", text(episode, R.id.title_text) + "|" + text(episode, R.id.description_text)
                + "|" + text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        // 3500 ms of play is expected to read 0:03.
        run.play(3500);
        assertEquals("Playing|0:03", text(episode, R.id.status_text) + "|" + text(episode, R.id.time_current));
        episode.findViewById(R.id.pause).performClick();
        run.play(0);
        assertEquals("Paused", text(episode, R.id.status_text));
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
        assertEquals("0:00", text(episode, R.id.time_current));

        screen.pause().stop().destroy();
        list.restart().resume();
        int[] controls = {R.id.play, R.id.next, R.id.pause, R.id.prev, R.id.play, R.id.stop};
        // Each value is the state name plus currentIndex + 1. Play resumes Two at index 1
        // (Playing2) and next goes to Playing3. Pause gives Paused3, prev returns to Playing2,
        // play keeps Playing2 and stop gives Stopped2.
        String[] states = {"Playing2", "Playing3", "Paused3", "Playing2", "Playing2", "Stopped2"};
        for (int i = 0; i < controls.length; i++) {
            list.get().findViewById(controls[i]).performClick();
            run.play(500);
            assertEquals("control " + i, states[i], run.player.getState().name() + (run.player.currentIndex + 1));
        }
    }

    @Test
    public void rowAndEpisodeMenusDownloadCancelDeleteAndStream() throws Exception {
        ActivityController<Podcast39418> list = openList();
        pick(list, 0, "Download & play");
        run.runUntil(() -> run.player.isPlayingFromCache());
        assertEquals("One", run.player.getCurrentItem().title);
        pick(list, 1, "Stream");
        run.play(500);
        assertTrue(run.player.isStreaming() && run.player.currentIndex == 1);

        // Row 2 is Slow. After delivering the download, the test waits up to 10 seconds for its
        // half-sent signal and idles the main looper so the status shows Downloading.
        ActivityController<Podcast39418_Episode> slow = run.tap(list, Podcast39418_Episode.class, 2);
        shadowOf(slow.get()).clickMenuItem(R.id.download);
        run.deliver();
        assertTrue(run.slowHalfSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading", text(slow.get(), R.id.status_text));
        // The cancel is delivered before slowRelease is counted down, so it arrives while the
        // transfer is held, and Cancelled can only appear after the release.
        shadowOf(slow.get()).clickMenuItem(R.id.cancel_download);
        run.deliver();
        run.slowRelease.countDown();
        run.runUntil(() -> "Cancelled".equals(text(slow.get(), R.id.status_text)));
        slow.pause().stop().destroy();
        list.restart().resume();

        ActivityController<Podcast39418_Episode> two = run.tap(list, Podcast39418_Episode.class, 1);
        shadowOf(two.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Downloaded".equals(text(two.get(), R.id.status_text)));
        // 5000 / 1024 is 4 in integer division, which is the number of whole 1024 units in the
        // 5000 given to run.audio for /2.mp3.
        assertEquals(5000 / 1024, ((android.widget.ProgressBar) two.get().findViewById(R.id.download_progress)).getMax());
        assertTrue(((Toolbar) two.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(two.get()).clickMenuItem(R.id.delete);
        run.runUntil(() -> "Deleted".equals(text(two.get(), R.id.status_text)));
        assertTrue(!run.cache.isAvailable(run.url("/2.mp3")));
    }

    @Test
    public void shareGoToCurrentShuffleRepeatAndSettings() throws Exception {
        ActivityController<Podcast39418> list = openList();
        pick(list, 1, "Stream");
        run.play(500);
        // Two, the streamed episode, is shared, and the regex allows any text between its title
        // and its URL.
        pick(list, 1, "Share");
        Intent share = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches("Listening to Two .*" + run.url("/2.mp3")));

        list.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.player.getShuffleMode());
        list.get().findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
        shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getPlaylist().repeatMode);
        shadowOf(list.get()).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list.get()).getNextStartedActivity().getComponent().getClassName());

        // The episode screen opens on One, then go-to-current switches that same screen to Two,
        // streamed earlier, and its track text reads 2 of 4.
        Podcast39418_Episode episode = run.tap(list, Podcast39418_Episode.class, 0).get();
        assertEquals("One", text(episode, R.id.title_text));
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Two|2 of 4", text(episode, R.id.title_text) + "|" + text(episode, R.id.track_text));
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Two (Jan 1, 2024) " + run.url("/2.mp3"),
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        run.open(PodcastPreferences.class, episode);
    }

    @Test
    public void anExpansionEndingWhileAnEpisodeIsOpenHandsThePlayerTheNewEpisodes() throws Exception {
        ActivityController<Podcast39418> list = openList();
        pick(list, 0, "Stream");
        // The refresh starts and an episode screen opens straight after, with no run.play in
        // between, and the player must already hold One as current and New as item 1.
        run.feed(new String[] {"One", "/1.mp3"}, new String[] {"New", "/2.mp3"});
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        run.tap(list, Podcast39418_Episode.class, 0);
        assertEquals("One|New", run.player.getCurrentItem().title + "|" + run.player.getPlaylist().getItem(1).title);
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
        ActivityController<Podcast39418> list = openList();
        pick(list, 0, "Stream");
        run.play(3500);
        ActivityController<Podcast39418_Episode> two = run.tap(list, Podcast39418_Episode.class, 1);
        shadowOf(two.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Downloaded".equals(text(two.get(), R.id.status_text)));
        // Two's stored progress must stay 0 although One played 3500 ms first, so One's position
        // is not recorded for Two.
        assertEquals(0, run.cache.getProgress(run.url("/2.mp3")));
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnBothScreens() throws Exception {
        ActivityController<Podcast39418> list = openList();
        // Row 3 is Lost with no audio, so both the list toast and the episode status must carry
        // 404 Not Found.
        pick(list, 3, "Download");
        run.runUntil(() -> "404 Not Found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("LostError;", row(list, 3));
        ActivityController<Podcast39418_Episode> episode = run.tap(list, Podcast39418_Episode.class, 3);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Error: 404 Not Found".equals(text(episode.get(), R.id.status_text)));
    }
}
