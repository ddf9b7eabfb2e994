/*
 * Drives AudioService the way the screens do, through start commands, and reads what it reports
 * from the local broadcasts it sends. ShadowMediaPlayer acts as the device player: every source is
 * registered with a 10000 ms length, and idling the main looper for some milliseconds moves
 * playback forward by that much, so positions and track ends can be checked against the clock. The
 * cache service binding returns a real AudioCacheService instance, so cached files and saved
 * positions go through it.
 */
package com.mivorio.dev453956.app1042916;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev453956.app1042916.AudioService.PlaybackState;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player through AudioService as the screens start it, with ShadowMediaPlayer as the device's player. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String PFX = "com.mivorio.dev453956.app1042916.";
    /**
     * Never contacted: ShadowMediaPlayer plays these addresses from the media info added in setUp.
     */
    static final String A = "http://127.0.0.1:9/a.mp3";
    static final String B = "http://127.0.0.1:9/b.mp3";
    /**
     * Length of every track in ms; idling this long plays a track to its end.
     */
    static final int LENGTH = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    AudioCacheService cache;
    ServiceController<AudioService> controller;
    AudioService service;
    Playlist playlist;
    ShadowMediaPlayer player;
    int startId;

    @Before
    public void setUp() {
        // A preparation delay of 0 lets playback start as soon as the looper runs.
        media(A, 0);
        media(B, 0);
        // Keeps the shadow of the newest MediaPlayer the service creates, so player refers to the
        // one in use.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(PFX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService returns this instance's binder, so entries the tests put in
        // cache.cacheMap are the ones AudioService sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Index 0 is A and index 1 is B, both marked remote.
        playlist = new Playlist.PlaylistExpander("Podcast39117/key", "Two").addTracks(new String[] {A, B},
                new String[] {"Track A", "Track B"}, null, new String[] {"remote", "remote"}).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    static void media(String source, int preparationDelay) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, preparationDelay));
    }

    static Intent play(int index) {
        // The player type 2 is only echoed back; the first test checks that STATE_CHANGED returns
        // it.
        return new Intent(PFX + "audio.action.PLAY").putExtra(PFX + "extra.TRACK_INDEX", index).putExtra(PFX + "extra.PLAYER_TYPE", 2);
    }

    /** Starts the service with a command, as startService does, and lets ms of time pass. */
    void send(Intent command, long ms) {
        // Start ids rise as startService's do, and the looper clock moves ms forward after each
        // command.
        controller.withIntent(command).startCommand(0, ++startId);
        idle(ms);
    }

    void send(String action, long ms) {
        send(new Intent(PFX + "audio.action." + action), ms);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Intent last(String name) {
        // Searches from the end for the latest broadcast of that name; null if none was sent,
        // which makes lastState and lastTrack throw.
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(PFX + "broadcast." + name))
                return broadcasts.get(i);
        return null;
    }

    String lastState() {
        return last("STATE_CHANGED").getStringExtra(PFX + "extra.STATE");
    }

    int lastTrack() {
        // -1 when the broadcast lacks the index.
        return last("TRACK_CHANGED").getIntExtra(PFX + "extra.TRACK_INDEX", -1);
    }

    @Test
    public void playPauseResumeAndStop() {
        // After 2500 ms the last position broadcast reads about 2000 ms, within 100.
        send(play(0), 2500);
        Intent state = last("STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra(PFX + "extra.STATE"));
        assertEquals(2, state.getIntExtra(PFX + "extra.PLAYER_TYPE", 0));
        assertEquals(A, ((AudioItem) state.getParcelableExtra(PFX + "extra.CURRENT_ITEM")).uri);
        Intent position = last("POSITION_CHANGED");
        assertEquals(A, position.getStringExtra(PFX + "extra.FILE"));
        assertEquals(2000, position.getIntExtra(PFX + "extra.SEEK_POSITION", 0), 100);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);

        send("PAUSE", 3000);
        assertEquals("Paused", lastState());
        int paused = service.getPosition();
        // The 3000 ms spent paused do not move the position past about 2500.
        assertEquals(2500, paused, 100);
        send(play(0), 1000);
        assertEquals("Playing", lastState());
        // Resuming continues from the paused position: 1000 ms later it reads paused + 1000.
        assertEquals(paused + 1000, service.getPosition(), 100);

        send("STOP", 0);
        assertEquals("Stopped", lastState());
        assertEquals(PlaybackState.Stopped, playlist.playbackState);
        // Stopping ends foreground mode and sets the playlist's own state to Stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackByRepeatMode() {
        send(play(0), 100);
        send("NEXT", 100);
        assertEquals(1, lastTrack());
        assertEquals(B, service.getCurrentItem().uri);
        send("PREVIOUS", 100);
        assertEquals(0, lastTrack());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK restarts A at its end: 500 ms past the 10000 ms length it is back at index 0,
        // under 1000 ms in.
        idle(LENGTH + 500);
        assertEquals(0, service.currentIndex);
        assertTrue(service.getPosition() < 1000);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, A (about 500 ms in) ends and B has played about 500 ms when this idle ends;
        // the next 10000 ms reach the end of B, the last track, so playback stops and no index is
        // current.
        idle(LENGTH);
        assertEquals(1, lastTrack());
        assertEquals("Playing", lastState());
        idle(LENGTH);
        assertEquals("Stopped", lastState());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void atTheEndRepeatAllAndNextWrapAndShufflePicksAnother() {
        send(play(1), 100);
        send("NEXT", 100);
        // NEXT on the last track wraps to index 0.
        assertEquals(0, lastTrack());

        send(play(1), 100);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of B, the last track, goes on to A.
        idle(LENGTH);
        assertEquals(0, lastTrack());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        idle(LENGTH);
        // With two tracks the only one other than A is B, so shuffle's pick is certain.
        assertEquals(1, lastTrack());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekToMovesThePositionAndTheCacheKeepsItForTheNextPlay() {
        send(play(0).putExtra(PFX + "extra.SEEK_TO", 4000), 1000);
        // SEEK_TO starts A at 4000 ms, and 1000 ms of play reach about 5000.
        assertEquals(5000, service.getPosition(), 100);
        service.seekTo(7000);
        idle(1000);
        assertEquals(8000, last("POSITION_CHANGED").getIntExtra(PFX + "extra.SEEK_POSITION", 0), 100);

        send("NEXT", 100);
        // Moving to B leaves A's position, about 8000 ms, in the cache service.
        assertEquals(8000, cache.getProgress(A), 100);
        assertEquals(B, service.getCurrentItem().uri);
        send(play(0), 0);
        // Idle 0 adds no play time, so the position read is where A resumed.
        assertEquals(8000, service.getPosition(), 100);
    }

    @Test
    public void cachedItemPlaysItsFileUncachedItsAddressAndAFailedSourceStops() throws Exception {
        // Places an empty file for A in the cache as a finished download would, and registers its
        // path as playable media.
        String path = cache.cacheMap.createFilePath(A);
        new File(cache.cacheMap.cacheDirectory()).mkdirs();
        new File(path).createNewFile();
        cache.cacheMap.setPendingPath(A, path);
        cache.cacheMap.setInCache(A, true);
        media(path, 0);

        send(play(0), 100);
        // A cached key plays from its file path, while B, not cached, plays from its address.
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertTrue(service.isPlayingFromCache());
        send(play(1), 100);
        assertEquals(DataSource.toDataSource(B), player.getDataSource());
        assertTrue(service.isStreaming());

        // B now takes 5000 ms to prepare, so 100 ms after PLAY it is still Preparing when the
        // error is raised.
        media(B, 5000);
        send("STOP", 0);
        send(play(1), 100);
        assertEquals("Preparing", lastState());
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Lets the main looper run the work queued by the error.
        idle(0);
        // The error message names the failed track's title.
        assertEquals("Unable to play Track B", last("ERROR").getStringExtra(PFX + "extra.ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
    }

    @Test
    public void aPlaylistNotInMemoryIsLoadedByItsManagerAndThenPlayed() throws Exception {
        new Playlist.PlaylistLoader(playlist).save(app, "Podcast39117_playlist.json");
        service.setPlaylist(null);
        PendingIntent load = PendingIntent.getService(app, 1,
                Podcast39117_PlaylistManager.createLoadIntent(app, "Podcast39117_playlist.json"), 0);
        send(play(1).putExtra(PFX + "extra.PLAYLIST_ID", playlist.id).putExtra(PFX + "extra.PLAYLIST_LOAD_INTENT", load), 0);
        // The service counts as ready before the playlist arrives.
        assertTrue(service.isReady());

        Intent loadIntent;
        // Started services are popped until the playlist manager's load intent, which the
        // PendingIntent started.
        do {
            loadIntent = shadowOf(app).getNextStartedService(); // the cache service's bind comes first
        } while (!loadIntent.getComponent().getClassName().endsWith("PlaylistManager"));
        // onHandleIntent is called directly, so the playlist is loaded from its file before idle
        // lets the result reach AudioService.
        Robolectric.buildService(Podcast39117_PlaylistManager.class, loadIntent).create().get().onHandleIntent(loadIntent);
        idle(100);
        assertEquals(playlist.id, service.getPlaylist().id);
        // The requested index 1 is applied once the loaded playlist arrives, and B starts playing.
        assertEquals(B, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
