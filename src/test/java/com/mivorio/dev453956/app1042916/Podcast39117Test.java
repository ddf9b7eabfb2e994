/*
 * Robolectric UI tests for the podcast module's list and episode screens, run against a PodcastRun
 * that serves a fake feed and audio files and drives the player. setUp gives the feed four
 * episodes. Audio is registered for three of them; Lost has none, so its download fails with 404.
 * setUp also routes the module's playlist manager to PlaylistManagerTest.Manager, so expansions
 * fetch from this run's server. Tests open the list from the home screen and wait for its rows.
 * They then act through row menus, toolbar menus and player controls, and advance time with
 * run.play or run.runUntil before checking screen text, cache state and the player.
 */
package com.mivorio.dev453956.app1042916;

import static com.mivorio.dev453956.app1042916.PodcastRun.pick;
import static com.mivorio.dev453956.app1042916.PodcastRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ProgressBar;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Podcast module 39117, from the home screen through its list and episode screens. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39117Test {
    PodcastRun run;

    @Before
    public void setUp() throws Exception {
        run = new PodcastRun();
        run.feed(new String[] {"One", "/1.mp3"}, new String[] {"Two", "/2.mp3"}, new String[] {"Slow", "/slow.mp3"},
                new String[] {"Lost", "/lost.mp3"});
        run.audio("/1.mp3", 3000);
        run.audio("/2.mp3", 5000);
        run.audio("/slow.mp3", 400000);
        // Maps the manager's class name to the test subclass, so the service the screens start is
        // the one that reads Manager.feed.
        run.substitutes.put(Podcast39117_PlaylistManager.class.getName(), PlaylistManagerTest.Manager.class);
        // Points the test manager at this run's feed rather than at PlaylistManagerTest's server.
        PlaylistManagerTest.Manager.feed = run.url("/feed");
    }

    @After
    public void tearDown() {
        run.close();
        // The current playlist is static in the manager; clearing it keeps one test's playlist
        // from leaking into the next.
        Podcast39117_PlaylistManager.setCurrentPlaylist(null);
    }

    ActivityController<Podcast39117> openList(int episodes) throws Exception {
        ActivityController<Podcast39117> list = run.openFromHome(Podcast39117.class, "Podcast 39117");
        // Rows arrive after the asynchronous expansion, so this spins until the expected count is
        // shown.
        run.runUntil(() -> PodcastRun.hasRows(list.get(), episodes));
        return list;
    }

    static List<String> titles(ActivityController<Podcast39117> list) {
        // Only attached child views are read, so this lists the rows currently laid out, not the
        // adapter's full contents.
        RecyclerView rows = PodcastRun.rows(list.get());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        return titles;
    }

    /** The index of the row marked as playing, -1 for none. */
    static int marked(ActivityController<Podcast39117> list) {
        // Returns the first row whose now-playing mark is visible.
        RecyclerView rows = PodcastRun.rows(list.get());
        for (int i = 0; i < rows.getChildCount(); i++)
            if (rows.getChildAt(i).findViewById(R.id.now_playing).getVisibility() == View.VISIBLE)
                return i;
        return -1;
    }

    @Test
    public void anEpisodeShowsAndPlaysAndTheListMarksItAndDrivesThePlayer() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        ActivityController<Podcast39117_Episode> screen = run.tap(list, Podcast39117_Episode.class, 1);
        Podcast39117_Episode episode = screen.get();
        // Tapping row 1 opens episode Two with its title, description and total time.
        assertEquals("Two|About Two|1:00", text(episode, R.id.title_text) + "|" + text(episode, R.id.description_text)
                + "|" + text(episode, R.id.time_total));
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2024"));

        episode.findViewById(R.id.play).performClick();
        run.play(3500);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertEquals("Playing|0:03", text(episode, R.id.status_text) + "|" + text(episode, R.id.time_current));
        // After 3500 ms of play the bar sits within 250 of 3250, that is, between 3000 and 3500.
        assertEquals(3250, seekBar.getProgress(), 250);
        episode.findViewById(R.id.pause).performClick();
        // Time passing while paused does not change the status.
        run.play(2000);
        assertEquals("Paused", text(episode, R.id.status_text));
        // The listener is called as a user drag to 30000, and the player's position follows once
        // pending work runs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run.play(0);
        assertEquals(30000, run.player.getPosition());
        shadowOf(episode).clickMenuItem(R.id.rewind);
        run.play(0);
        assertEquals(0, run.player.getPosition());
        episode.findViewById(R.id.play).performClick();
        run.play(1000);
        assertEquals(AudioService.PlaybackState.Playing, run.player.getState());
        shadowOf(episode).clickMenuItem(R.id.stop);
        run.play(1000);
        assertEquals(AudioService.PlaybackState.Stopped, run.player.getState());
        assertEquals("0:00", text(episode, R.id.time_current));

        // Closing the episode screen and restarting the list checks that the list's own controls
        // drive the same player.
        screen.pause().stop().destroy();
        list.restart().resume();
        run.runUntil(() -> true);
        Podcast39117 screen2 = list.get();
        screen2.findViewById(R.id.play).performClick();
        run.play(1500);
        assertNotEquals("0:00", text(screen2, R.id.time_current));
        assertEquals(PodcastRun.LENGTH, ((SeekBar) screen2.findViewById(R.id.seekbar)).getMax());
        // Expected marked row after each control: play and pause keep row 1, next moves to 2, prev
        // goes back to 1, and stop clears the mark (-1).
        int[] expected = {1, 1, 2, 1, -1};
        int[] controls = {R.id.play, R.id.pause, R.id.next, R.id.prev, R.id.stop};
        for (int i = 0; i < controls.length; i++) {
            screen2.findViewById(controls[i]).performClick();
            run.play(500);
            assertEquals("control " + i, expected[i], marked(list));
        }
    }

    static String status(ActivityController<Podcast39117> list, int row) {
        return ((TextView) PodcastRun.rows(list.get()).getChildAt(row).findViewById(R.id.status_text)).getText().toString();
    }

    @Test
    public void rowAndEpisodeMenusDownloadCancelDeleteStreamShareGoToAndSetModes() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        pick(list, 0, "Download");
        run.runUntil(() -> "Downloaded".equals(status(list, 0)));
        assertTrue(run.cache.isAvailable(run.url("/1.mp3")));
        pick(list, 0, "Delete");
        run.runUntil(() -> !run.cache.isAvailable(run.url("/1.mp3")));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // Row 2 is the slow file: its download starts, half of it is sent, and the rest is held
        // until slowRelease.
        pick(list, 2, "Download");
        run.deliver();
        assertTrue(run.slowHalfSent.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading", status(list, 2));
        // The cancel is delivered before the rest of the file is released, so the download ends as
        // Cancelled instead of completing.
        pick(list, 2, "Cancel download");
        run.deliver();
        run.slowRelease.countDown();
        run.runUntil(() -> "Cancelled".equals(status(list, 2)));

        pick(list, 1, "Stream");
        run.play(500);
        assertEquals(1, marked(list));
        assertTrue(run.player.isStreaming());
        // Download & play switches playback to row 0 and plays it from the cache once the download
        // is done.
        pick(list, 0, "Download & play");
        run.runUntil(() -> run.player.isPlayingFromCache());
        assertEquals("One", run.player.getCurrentItem().title);
        pick(list, 1, "Share");
        Intent share = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Two") && share.getStringExtra(Intent.EXTRA_TEXT).contains(run.url("/2.mp3")));

        // Shuffle and repeat set from the menu show up on the player and on its playlist.
        shadowOf(list.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(list.get()).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, run.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getPlaylist().repeatMode);
        // Each tap of the repeat indicator steps the mode and toasts it: all tracks goes to off,
        // then to one episode, then back to all, so three taps end where they began.
        for (String mode : new String[] {"Repeat is off", "Repeating the current episode", "Repeating all episodes"}) {
            list.get().findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, run.player.getPlaylist().repeatMode);
        // Go-to-current-track leads to the episode screen for the playing item, One.
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        list.pause().stop();
        ActivityController<Podcast39117_Episode> screen = run.open(Podcast39117_Episode.class, list.get());
        Podcast39117_Episode episode = screen.get();
        assertEquals("One", text(episode, R.id.title_text));

        shadowOf(episode).clickMenuItem(R.id.share);
        assertTrue(shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("One"));
        shadowOf(episode).clickMenuItem(R.id.preferences);
        AppCompatActivity settings = run.open(PodcastPreferences.class, episode).get();
        ListPreference playMode = (ListPreference) ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).findPreference("DEFAULT_PLAY_MODE");
        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 1 of the play-mode list is DOWNLOAD, which makes a later play of an episode
        // download it first.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
        screen.pause().stop().destroy();

        ActivityController<Podcast39117_Episode> two = run.tap(list.restart().resume(), Podcast39117_Episode.class, 1);
        two.get().findViewById(R.id.play).performClick();
        // With the DOWNLOAD default, pressing play on episode Two downloads it, and the status
        // reaches Downloaded.
        run.runUntil(() -> "Downloaded".equals(text(two.get(), R.id.status_text)));
        ProgressBar progress = two.get().findViewById(R.id.download_progress);
        // The progress bar's maximum is the size in KiB: 5000 / 1024 = 4 with integer division.
        assertEquals(5000 / 1024, progress.getMax());
        assertTrue(run.cache.isAvailable(run.url("/2.mp3")));
        shadowOf(two.get()).clickMenuItem(R.id.delete);
        run.runUntil(() -> "Deleted".equals(text(two.get(), R.id.status_text)));
        shadowOf(two.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Downloaded".equals(text(two.get(), R.id.status_text)));
    }

    @Test
    public void anEpisodeDownloadedWhileAnotherPlaysKeepsItsPositionAndOffersDelete() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        pick(list, 0, "Stream");
        run.play(3000);
        ActivityController<Podcast39117_Episode> two = run.tap(list, Podcast39117_Episode.class, 1);
        shadowOf(two.get()).clickMenuItem(R.id.download);
        run.runUntil(() -> "Downloaded".equals(text(two.get(), R.id.status_text)));
        // Downloading Two while One streams leaves the cache progress for Two at 0, and the delete
        // item becomes visible.
        assertEquals(0, run.cache.getProgress(run.url("/2.mp3")));
        assertTrue(((Toolbar) two.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void aRefreshThatEndsAfterTheListStoppedReachesThePlayer() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        // The new feed has one item. The refresh is fired and the list stopped before the refresh
        // can finish.
        run.feed(new String[] {"New", "/2.mp3"});
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        list.pause().stop();
        // Pending work runs after the stop, and the player still receives the one-item playlist.
        run.play(0);
        assertEquals(1, run.player.getPlaylist().size());
    }

    @Test
    public void aFailedDownloadShowsItsErrorOnBothScreens() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        // Lost's file is not served, so the download fails with 404, shown as a toast on the list.
        pick(list, 3, "Download");
        run.runUntil(() -> "404 Not Found".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        ActivityController<Podcast39117_Episode> episode = run.tap(list, Podcast39117_Episode.class, 3);
        shadowOf(episode.get()).clickMenuItem(R.id.download);
        // The episode screen shows the same failure in its status text, prefixed with Error.
        run.runUntil(() -> "Error: 404 Not Found".equals(text(episode.get(), R.id.status_text)));
    }

    @Test
    public void listShowsTheExpandedFeedThenTheSavedFileAndRefreshExpandsAgain() throws Exception {
        ActivityController<Podcast39117> list = openList(4);
        assertEquals("[One, Two, Slow, Lost]", titles(list).toString());
        list.pause().stop().destroy();

        // With the feed gone from the server, the second opening can only show episodes from the
        // playlist file the first one saved.
        run.content.remove("/feed");
        ActivityController<Podcast39117> again = openList(4);
        assertEquals("[One, Two, Slow, Lost]", titles(again).toString());

        run.feed(new String[] {"New", "/2.mp3"});
        // Refresh expands the changed feed again and replaces the rows.
        shadowOf(again.get()).clickMenuItem(R.id.refresh);
        run.runUntil(() -> PodcastRun.hasRows(again.get(), 1));
        assertEquals("[New]", titles(again).toString());
    }
}
