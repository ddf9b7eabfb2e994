/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * download, cancel a download of, or delete that episode. The activity binds to an audio player
 * service and an audio cache service in onStart and unbinds both in onStop. Until the binding
 * callbacks run, those references are null, and most methods then skip their work or hide
 * controls. Three local broadcast receivers, registered in onStart, feed playback state, download
 * progress and cache status back into the status line, seek bar and menus. The field trackIndex
 * picks the playlist item on screen, and getCurrentFile turns it into the uri used as the key for
 * every cache call.
 */
package com.mivorio.dev453956.app1042916;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev453956.app1042916.AudioService.PlaybackState;
import com.mivorio.dev453956.app1042916.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Overrides hooks of MivorioActivity for the toolbar, layout, parent navigation, analytics names
 * and ad loading. The layout comes from the no-argument setContentView override near the end of
 * the class.
 */
public class Podcast39119_Episode extends MivorioActivity {
    /**
     * -1 means the id has not been looked up yet. onCreate resolves it once through
     * AdIdProvider.getIndex, and showTrack passes it to AdIdProvider.getName.
     */
    int catalogId = -1;
    /**
     * Static, so every instance of this screen shares it. No code in this private class assigns
     * it, so it stays true. It gates the download entries in both the options menu and the context
     * menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Index of the shown item in playlist, or -1 when no track has been shown. showTrack sets it
     * only after the playlist returns an item for the index. onSaveInstanceState stores it under
     * the key "Track".
     */
    private int trackIndex = -1;
    /**
     * Chooses between pinning the share action in the toolbar and removing it from the options
     * menu. Nothing in this class changes it.
     */
    private boolean showShare = true;
    /**
     * The mode used by the play button and context item 15. onStart overwrites it from
     * PodcastPreferences each time the screen starts, so the STREAM default applies only before
     * the first onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Used only to delay restoring the status line after the DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * The tint for the playback buttons and the time and status labels. It keeps this initial
     * value until applyToolbarColor replaces it, either from the theme or from a swatch callback.
     */
    private int toolbarColor = -536870913;
    /**
     * Can be replaced by the instance held by the audio service when both hold the same playlist.
     * After that, index changes the service makes are visible here through getCurrentIndex.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * True only after onServiceConnected gets a non-null service. onServiceDisconnected and onStop
     * clear it.
     */
    private boolean audioBound;
    /**
     * Set when bindService is called and cleared only in onStop. Together with audioBound, it
     * keeps onStart from binding a second time while a connection is pending.
     */
    private boolean audioBinding;
    private AudioCacheService cacheService;
    /**
     * Unlike audioBound, this flag is set even when the binder yields a null service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private TextView statusText;
    private int swatchColor;
    private TextView timeTotal;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrent;
    private View buttonsView;
    private ImageButton playButton;
    /**
     * A single instance is shared by the play button and by the buttons container while playback
     * is not running.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * These four menu references are captured in onCreateOptionsMenu and stay null until the
     * options menu is created. For that reason every updater checks them for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static and shared by every instance. isParentReachable asks it, with the key "material",
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker =
            new MivorioActivity.NavigationHelper();
    /**
     * Moves the seek bar and the elapsed time once a second while the service is playing or
     * paused. It only moves them when the service is on this playlist and on trackIndex. It
     * reposts itself only while playing, so a pause or stop ends the loop; refreshSeekBar starts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    // The seek bar only shows the service position when the service holds this
                    // playlist and this track. Otherwise the bar would jump to the position of
                    // another episode.
                    boolean isCurrent = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                    if (isCurrent) {
                        int pos = audioService.getPosition();
                        // A position of 0 or less resets the bar and shows 0:00.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(FormatUtils.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next tick on the UI thread. If seekBar
                        // is null, for example after onStop clears it, the check above ends the
                        // loop.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Links this screen to the audio player service. It reconciles the screen's playlist with the
     * one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to ServiceBinder. If its reference yields no service, audioBound
            // stays false and nothing else happens.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            refreshSeekBar();
            // Four cases follow. If the service has no playlist or an empty one, it takes this
            // one. If both hold the same playlist, this screen adopts the service's instance. If
            // they differ and the service is idle, this playlist replaces the service's. If they
            // differ and the service is preparing, playing or paused, the service is left alone.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // 2 is the same player type this activity puts in its START and PLAY intents.
                    // AudioServiceReceiver requires that type before it treats a state broadcast
                    // as its own.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    // Adopting the service's instance means playlist.getCurrentIndex later
                    // reflects the track the service is actually on.
                    playlist = currentPlaylist;
                } else if ((currentPlaylist.playbackState != PlaybackState.Preparing) && (currentPlaylist.playbackState != PlaybackState.Playing) && (currentPlaylist.playbackState != PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-current entry reflects the service that
                // has just connected.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, and its item is the same
                    // track as the playlist's current item, the elapsed-time blinking is stopped.
                    // The pause then shows as a steady label.
                    boolean isCurrent = playlist.getCurrentIndex() == trackIndex;
                    if (isCurrent) {
                        if (audioService.state == PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                                stopBlinking();
                            }
                        }
                    }
                }
            } else {

                // The screen has no playlist yet. It takes over the service's playlist only when
                // the service uses player type 2 and the playlist names this activity class,
                // either as an exact class name or through classNameHint. It then shows the
                // service's current index.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 && (audioService.getPlayerType() == 2)) {
                    String thisName = Podcast39119_Episode.this.getClass().getName();
                    if (thisName.equals(currentPlaylist.className) || thisName.contains(currentPlaylist.classNameHint)) {
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioBinding stays set here, so onStart will not bind again until onStop has cleared
            // it.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Links this screen to the audio cache service. That service holds the per-uri download status
     * and the saved playback progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (cacheService != null) {

                // Selects the shared cache file first and then merges this podcast's own cache
                // file into it. onStart repeats the same two calls, in the same order, when the
                // service is already bound.
                cacheService.switchFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast39119_cache.dat");

                if (playlist != null) {

                    // getItem may return null, for example while trackIndex is still -1. In that
                    // case no status or progress is shown, but the menu items are still updated.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        // Saved progress is restored only when the service is not on this track.
                        // When it is on this track, the live position from refreshSeekBar and
                        // progressUpdater is the one to show.
                        boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
                        if (!isCurrent) {
                            restoreProgress(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first. It is expected to set the content view, because every
        // findViewById below depends on the inflated layout.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39119_activity_title);

        // Replaces the music_controls stub with the episode_controls layout. With NO_ID as the
        // inflated id, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are still null here, so they are looked up and cached. Later helpers
        // look them up again only if they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on play, pause or the buttons area
            // open onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (catalogId == -1) {
            // Looked up once per instance, using this podcast's class-name string as the key.
            catalogId = AdIdProvider.getIndex(this, "com.mivorio.dev453956.app1042916.Podcast39119");
        }

        if (savedInstanceState != null) {
            // Restores the value written by onSaveInstanceState, which may be -1. onStart shows
            // this track once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast39119_PlaylistManager.getCurrentPlaylist();
                    showTrack(newTrackIndex);
                }
            }
        }

        // onDelayedAdLoad repeats this call into the same container.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyToolbarColor to derive the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * True only when the service holds this playlist and its current index equals trackIndex.
     * Several methods repeat this same test inline.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
    }

    /**
     * Weaker than isCurrentTrackActive: the service only has to hold this playlist, on any track.
     * Stop and rewind use this test.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Returns the shown item's uri, which is the key for every cache call and for broadcast
     * matching. When there is no playlist or no item at trackIndex, it returns an empty string.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * A null or empty key never matches. This keeps a broadcast with a missing or empty extra from
     * being taken as the shown episode.
     */
    private boolean isCurrentFile(String fileKey) {
        return fileKey != null && fileKey.length() > 0 && fileKey.equals(getCurrentFile());
    }

    /**
     * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download. For
     * example, after a CANCELLED status the Download entry becomes available again. Without a
     * bound cache service it returns false.
     */
    private boolean isDownloadable(String fileKey) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(fileKey);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Covers both waiting and running downloads, so Cancel is offered from the moment a download
     * is queued.
     */
    private boolean isQueued(String fileKey) {
        if (cacheService == null) {
            return false;
        }
        CacheStatus status = cacheService.getStatus(fileKey);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    // Returns the cached status of the file, or the fallback when the cache knows nothing about it.
    private CacheStatus resolveStatus(String fileKey, CacheStatus fallback) {
        CacheStatus status;
        if (cacheService != null) {
            status = cacheService.getStatus(fileKey);
        } else {
            status = CacheStatus.NONE;
        }
        // Example: while playing an episode the cache marks DOWNLOADED, the status line shows
        // DOWNLOADED. For an episode the cache has no record of, NONE is returned, so the fallback
        // PLAYING is shown instead.
        if (status != CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Puts the item at index on screen and makes it the shown track. If the playlist is null or
     * has no item at index, it returns without changing anything, and trackIndex keeps its old
     * value. After the text fields, it syncs cache status, saved progress, duration, menus and
     * play state from the services.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {

                trackIndex = index;
                String title = item.title;
                String descriptionText = item.description;
                String artist = "";
                String date = "";
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // A date that parses is shown relative to now, at minute resolution, with
                    // abbreviated units and month. A date that does not parse is shown as the raw
                    // string. An empty pubDate leaves the date empty, and the date view is then
                    // hidden.
                    Date parsedDate = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (parsedDate != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                                parsedDate.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex == -1 || playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // The visible count is one-based. For example, trackIndex 0 in a 12-item
                    // playlist passes 1 and 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date == null || date.length() == 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Only a null description gets the placeholder text. An empty string is shown as
                // it is.
                if (descriptionText == null) {
                    descriptionText = getString(R.string.no_description);
                }
                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(descriptionText);
                }

                TextView arHeading = (TextView) findViewById(R.id.artist_heading);
                View arLine = findViewById(R.id.artist_line);
                TextView arText = (TextView) findViewById(R.id.artist_text);
                // The local artist stays empty above, so this takes the else branch and hides the
                // heading, the line and the text.
                if (artist.length() > 0) {

                    if (arHeading != null) {
                        arHeading.setVisibility(View.VISIBLE);
                    }
                    if (arLine != null) {
                        arLine.setVisibility(View.VISIBLE);
                    }
                    if (arText != null) {
                        arText.setText(artist);
                        arText.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (arHeading != null) {
                        arHeading.setVisibility(View.GONE);
                    }
                    if (arLine != null) {
                        arLine.setVisibility(View.GONE);
                    }
                    if (arText != null) {
                        arText.setVisibility(View.GONE);
                    }
                }

                // Shows the cache status of the new item. The download bar, which may still show
                // progress for the previous item, is hidden unless this item is downloading right
                // now.
                updateCacheStatus(item.uri);
                CacheStatus status = CacheStatus.NONE;
                if (cacheService != null) {
                    status = cacheService.getStatus(item.uri);
                }
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Does nothing when no progress is saved or the cache is unbound. In that case the
                // bar keeps its current value.
                restoreProgress(item.uri);

                // The item duration is in seconds, but the bar works in milliseconds like the
                // service positions. For example, 1800 seconds gives a maximum of 1,800,000 and a
                // total of 30:00.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Both menu updaters rebuild the menu only when a visibility actually changes.
                updateGotoCurrentItem();
                updateMenuItems();

                // Mirrors onPlaybackStateChanged. Here, though, the state is read from the service
                // as a whole and not matched against the shown track.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState state = audioService.getState();

                    if (state == PlaybackState.Playing) {
                        refreshSeekBar();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isRemote()) {
                                if (cacheService == null || !cacheService.isAvailable(audioItem.uri)) {
                                    // "Buffering" is shown only for remote items the cache cannot
                                    // serve yet. Other items keep the status set above.
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String ecategory = "Podcast (" + AdIdProvider.getName(this, catalogId) + ")";
            }
        }
    }

    /**
     * Called from AudioServiceReceiver only after the broadcast has been matched to the shown
     * track. Playing and Stopped start blinking, and Paused stops it. Playing also restarts the
     * progress loop through refreshSeekBar.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        updatePlayPauseButtons(state == PlaybackState.Playing);

        if (state == PlaybackState.Playing) {
            refreshSeekBar();
            startBlinking();
            setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
        } else if (state == PlaybackState.Paused) {
            stopBlinking();
            setStatusText(CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            startBlinking();
            setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
        } else if (state == PlaybackState.Preparing) {
            startBlinking();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isRemote()) {
                    if (cacheService == null || !cacheService.isAvailable(item.uri)) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible at a time. A click on the buttons container is
     * routed to whichever action fits the current state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up and caches the label on first use. onStop does not clear timeCurrent, so it stays
     * cached for the life of the activity.
     */
    private void setCurrentTime(String time) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(time);
        }
    }

    /**
     * Looks up the bar again when onStop has cleared it. Callers then use the seekBar field
     * directly after this check.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reuses the view cached by FileDownloaderReceiver, or looks it up.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Always looks the bar up afresh and attaches a new change listener. It has two modes. When
     * the service is prepared and on this track, the bar shows the live duration and position, and
     * the update loop starts if playing. Otherwise it shows the progress saved in the cache and
     * keeps the maximum set by showTrack. It does nothing without a bar or a bound audio service.
     */
    private void refreshSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
            if (audioService.isPrepared() && isCurrent) {

                // The service reports milliseconds, matching both FormatUtils.formatMillis and the
                // seconds-to-milliseconds scaling in showTrack.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();
                if (dur > 0) {
                    setTotalTime(FormatUtils.formatMillis(dur));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the once-per-second progressUpdater loop.
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if (cacheService != null && item != null) {
                    int seek = cacheService.getProgress(item.uri);
                    if (seek > 0) {
                        seekBar.setProgress(seek);
                        setCurrentTime(FormatUtils.formatMillis(seek));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, only the bar is reset and the time label
                    // keeps its text.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes the setProgress calls made by this class. Without it,
                    // every progress tick would seek the player to the point it just reported.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isCurrent = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex);
                            // Drags on a track the service is not playing only update the label
                            // and the saved progress. The next play starts there through
                            // getSeekPosition.
                            if (isCurrent) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatMillis(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentFile(), progress);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Uses the isCurrent value computed before the listener was attached. Pause shows only
            // when the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Handles cache service events. Each branch first checks that the event's file extra equals
     * the shown item's uri and ignores other files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (filename != null) {
                    // Reacts only when one of the two cache files this screen loads in onStart has
                    // finished loading.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast39119_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {

                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheStatus.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            // pos stays -1 unless the service is on this track, and then only the
                            // status is stored. Otherwise the current service position is saved
                            // together with DOWNLOADED.
                            int pos = -1;
                            if (isCurrentTrackActive()) {
                                pos = audioService.getPosition();
                            }

                            // When the service is on this track, its live position is stored
                            // together with DOWNLOADED. Otherwise only the status changes and any
                            // previously saved progress stays.
                            if (pos != -1) {
                                cacheService.setProgressWithStatus(file, pos, CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(file, CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // Shows the deleted message at once and restores a normal status 4.5
                        // seconds later. That status comes from the player if it is playing or
                        // paused, or else from the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast39119_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {

                // Unlike the DOWNLOADED and DELETED branches, this one matches the FILENAME extra
                // against the current file.
                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusText(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        // A non-empty error text from the broadcast is shown inside error_message.
                        // Otherwise the generic ERROR status text is used.
                        String error = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String newStatus = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATUS");
                        if (newStatus != null) {
                            // valueOf throws IllegalArgumentException for a name that is not a
                            // CacheStatus constant.
                            CacheStatus status = CacheStatus.valueOf(newStatus);
                            setStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Adds an item only if the id is not already in the menu, so a menu built again never shows an
     * entry twice. The group and order are 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, resourceId);
        }
    }

    /**
     * Builds the long-press menu from the current cache and playback state. With no cache service
     * or no playlist, only the header is set. Ids 11 to 19 match the cases in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {

            // An item can be downloaded when it is remote and not yet cached. For such items,
            // download, cancel and stream entries are offered alongside pause and stop.
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote() && !cacheService.isAvailable(getCurrentFile())) {
                    downloadable = true;
                }
            }

            if (downloadable) {

                if (downloadsEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueued(getCurrentFile())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                boolean canStream = false;
                if (cacheService != null) {
                    CacheStatus status = cacheService.getStatus(getCurrentFile());
                    canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {

                // With no audio service, isCurrentTrackActive returns false. Short-circuiting then
                // adds Play without calling the service.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Delete is offered whenever the cache holds the file, whether or not it is
            // downloadable.
            if (cacheService.isAvailable(getCurrentFile())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Item 14 streams regardless of the preference, while item 15 uses the preferred
            // playMode.
            case 14:

                startPlayback(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;
            case 15:

                startPlayback(playMode);

                getActivityTitleForAnalytics();
                return true;
            // Item 12 downloads without autoplay. Without a bound cache service, the same request
            // goes out as a DOWNLOAD intent that starts the service.
            case 12:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Item 18 seeks the service to 0 and saves 0 for the service's current item. The bar
            // is reset only when that item is the one on screen.
            case 18:
                if (isPlaylistActive()) {

                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {

                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            case 16:

                // Item 16 pauses only when the service is playing the shown track.
                if (isCurrentTrackActive()) {

                    pausePlayback();
                }
                return true;
            case 17:

                // Item 17 sends STOP when the service holds this playlist, on any track.
                if (isPlaylistActive()) {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // Item 11 downloads and then plays. The pending intent targets this playlist and
            // track. Each call takes a fresh request code from RequestCodes.next, so separate
            // pending intents are not merged.
            case 11:

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast39119.createPlayIntent(this, playlist, trackIndex, playlistItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownloadWithAutoplay(getCurrentFile(), false, true, playIntent);
                        } else {

                            Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 19:

                // Item 19 deletes the cached file. The DELETED broadcast then updates the status
                // line and shows the toast.
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Runs when an intent reaches this instance. setIntent makes later getIntent calls return the
     * new intent. The manager's playlist replaces the current one if it exists, and a TRACK_INDEX
     * of -1 leaves the shown track unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast39119_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }

        }
    }

    /**
     * Keeps references to the items whose visibility the updaters toggle. The base class receives
     * the inflater with a true flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Go-to-current shows only when the service holds this playlist, has a current index and that
     * index differs from the shown one. For example, the service on item 4 while the screen shows
     * item 2 makes it visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {

            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean different = playlist.getCurrentIndex() != -1 && (playlist.getCurrentIndex() != trackIndex);
                goToCurrentItem.setVisible(isCurrent && different);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        // Download and cancel depend on the item being remote and not cached. Delete depends only
        // on the cache holding the file. All three are hidden while downloads are off or a service
        // or the playlist is missing.
        if (downloadsEnabled && cacheService != null && playlist != null) {

            boolean downloadable = false;
            String file = getCurrentFile();
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote() && !cacheService.isAvailable(file)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueued(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isAvailable(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent i;
        switch (item.getItemId()) {
            // Builds the text "title (details) uri". Details are artist, album and date, joined
            // with commas and skipping missing parts. An unparseable date is dropped. For example,
            // artist A with no album and a parseable date gives "T (A, date) uri". With no
            // playlist, the activity title is shared instead.
            case R.id.share:
                String text = "";
                String textTo = getTitle().toString();
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String title = playlistItem.title;
                        String artistText = playlistItem.artist;
                        String albumText = playlistItem.album;
                        String dateText = playlistItem.pubDate;
                        boolean artistPresent = artistText != null && artistText.length() > 0;
                        boolean albumPresent = albumText != null && albumText.length() > 0;
                        boolean datePresent = dateText != null && dateText.length() > 0;
                        if (artistPresent || albumPresent || datePresent) {
                            text = title + " (";
                            if (artistPresent) {
                                text += artistText;
                                if (albumPresent) {
                                    text += ", " + albumText;
                                }
                                if (datePresent) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (albumPresent) {
                                text += albumText;
                                if (datePresent) {
                                    Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (datePresent) {
                                Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    text += DateUtils.formatDateTime(this,
                                            date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            // title takes the bracketed form only when some detail is present.
                            // Otherwise the plain title is used.
                            title = text + ")";
                        }

                        text = title + " ";

                        text += playlistItem.uri;
                    }
                    // If the playlist exists but has no item at trackIndex, the shared text
                    // becomes an empty string, not the activity title.
                    textTo = text;
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textTo));
                startActivity(i);
                return true;
            case R.id.preferences:
                i = new Intent(Podcast39119_Episode.this,
                        PodcastPreferences.class);
                startActivity(i);

                return true;
            case R.id.stop:
                if (isPlaylistActive()) {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                // Same as context item 18: seek to 0, save 0 for the service's current item, and
                // reset the bar only when that item is the one shown.
                if (isPlaylistActive()) {

                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null) {

                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;
            // Jumps to the service's current item, or toasts no_current_track when its index is
            // -1. Without a playlist, it toasts error_no_playlist.
            case R.id.goto_current_track:
                String msg = null;
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index == -1) {
                        msg = getString(R.string.no_current_track);
                    } else {
                        showTrack(index);
                        return true;
                    }
                } else {
                    msg = getString(R.string.error_no_playlist);
                }
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.startDownload(getCurrentFile(), false);
                } else {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.cancel_download:

                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:

                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFile());
                } else {

                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // onCreate reads this value back from the same "Track" key.
        savedState.putInt("Track", trackIndex);
    }

    /**
     * Works in this order: pick the playlist, show the saved or requested track, read the play
     * mode, bind the audio and cache services, register the receivers, and refresh the bar.
     * Services connect later, so status and progress parts of showTrack may stay empty now, and
     * the connection callbacks fill them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast39119_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track restored from saved state wins over the intent's TRACK_INDEX. A TRACK_INDEX
            // of -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        showTrack(newTrackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The START intent with player type 2 is used only for binding here. No startService call
        // is made with it.
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, so downloads can carry on.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast39119_cache.dat");
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and sets it back to null, so registrations never pile up.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        refreshSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Finishes the activity before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Tears down everything onStart set up. The cache save is requested first, while cacheService
     * is still set. Unbinding also runs while a bind is only pending, which drops a connection
     * that has not arrived yet.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next setStatusText and getSeekBar look them up again.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * STOPPED and READY blank the line. Every other status shows the text its own getText returns.
     */
    private void setStatusText(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getText(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Sends PAUSE only when the service is on the shown track. The cache is marked PAUSED before
     * the intent is sent.
     */
    private void pausePlayback() {
        boolean isCurrent = (audioService != null && playlist != null) && ((playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex));
        if (isCurrent) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PAUSE",
                    null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Starts the service with the intent. If it is not bound yet, it binds too, and
     * onServiceConnected refreshes the bar later. Otherwise the bar is refreshed now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        refreshSeekBar();
    }

    /**
     * Decides how the shown item plays. Local files and resources play at once. A remote, non-live
     * item needs the cache service: a cached file plays from the cache, STREAM mode streams it,
     * and any other mode downloads it with autoplay if it can be downloaded. Every PLAY intent
     * carries trackIndex, player type 2 and the bar's position.
     */
    private void startPlayback(PlayMode playMode) {

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this playlist to a bound service before PLAY is sent, so TRACK_INDEX
                // refers to this playlist's items.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.updateSession(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isResource()) {
                    if (!item.isLiveStream() && item.isRemote()) {
                        // Without the cache service, a remote episode cannot be checked or
                        // downloaded, so playback is refused with a toast.
                        if (cacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (cacheService.isAvailable(item.uri)) {
                            Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                            // The seek bar value, in milliseconds, becomes the start position. It
                            // is also saved as the file's progress.
                            int seek = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seek);
                            cacheService.setProgress(item.uri, seek);
                            // The label is a guess made before the service answers. For example, a
                            // cached file shows PLAYING unless the service is already streaming
                            // this same file.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                    ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                            startAudioService(intent);
                            return;
                        }
                        if (playMode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                            int seek = getSeekPosition();
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seek);
                            cacheService.setProgress(item.uri, seek);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()
                                    ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                            startAudioService(intent);
                            return;
                        }
                        if (isDownloadable(item.uri)) {
                            String fileKey = item.uri;
                            if (fileKey != null && fileKey.length() > 0) {
                                if (StorageUtils.isAvailable()) {
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    // true mirrors the AUTOPLAY extra that the intent fallbacks
                                    // pass, so the service plays the file when the download
                                    // finishes. A false return shows a toast.
                                    if (!cacheService.startDownload(fileKey, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }
                                // Reached only when storage is unavailable. Nothing is downloaded
                                // or played.
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else {
                    // Local files and resources play directly. Progress is saved only if the cache
                    // service is bound.
                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                    int seek = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seek);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seek);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAudioService(intent);
                }
            }
        }
    }

    /**
     * Resets the bar and the label to 0. The maximum is left unchanged.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Moves the bar to the saved position only when one greater than 0 exists. Otherwise the bar
     * keeps its current value.
     */
    private void restoreProgress(String fileKey) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(fileKey);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Returns the bar's value in milliseconds, or 0 when no bar can be found.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null) {
            pos = seekBar.getProgress();
        }
        return pos;
    }

    /**
     * Leaves the status line untouched when the cache service is unbound.
     */
    private void updateCacheStatus(String fileKey) {
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(fileKey);
            setStatusText(status);
        }
    }

    /**
     * Handles file download events for the shown episode only. Progress updates the status text
     * and the download bar, while cancel and error hide the bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES", 0);

                        // When the total size is known, the message shows done and total sizes.
                        // Both byte counts are converted by toProgressValue for the int-based bar.
                        if (total > 0) {
                            String message = FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(message);
                            int progressValue = FormatUtils.toProgressValue(progress);
                            int maxValue = FormatUtils.toProgressValue(total);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(maxValue);
                                downloadProgress.setProgress(progressValue);
                                // The bar hides itself once progress reaches the maximum. A
                                // download of unknown size only changes the text and leaves the
                                // bar as it was.
                                downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String message = FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(message);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        setStatusText(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFile())) {
                        String error = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, error));
                        } else {
                            setStatusText(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles player events. State changes, positions and track changes are applied only when they
     * match the shown episode.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.CURRENT_ITEM");

                // The broadcast must come from player type 2, the playlist's current index must
                // equal trackIndex, and the broadcast item must be the same track as the
                // playlist's current item. Any mismatch counts as not current.
                boolean isCurrent = (playerType == 2) && (playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameTrack(playlist.getCurrentItem()));

                if (!isCurrent) {

                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlinking();
                } else {
                    // valueOf throws for a null or unknown state name.
                    onPlaybackStateChanged(PlaybackState.valueOf(state));
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {

                String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");

                // Positions are applied only for the shown file. They move the bar and are saved
                // as the file's progress.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(file, pos);
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field, which is read through the qualified this. A value
                // of -1 or an index without an item leaves the screen unchanged, because showTrack
                // ignores it.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast39119_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible. The tick timing
     * belongs to Blinker. Nothing happens until timeCurrent has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Which visibility the next tick applies. It is flipped after each use.
     */
    private boolean blinkVisible;

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Needs timeCurrent to be cached already, through setCurrentTime or the blinker, or it does
     * nothing. It makes the label visible at once so blinking starts from the shown state.
     */
    private void startBlinking() {
        if (blinker != null && timeCurrent != null) {
            blinker.start();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Go-to-current is visible when the service holds this playlist on a different index than the
     * one shown. The menu is rebuilt only when that visibility changes.
     */
    private void updateGotoCurrentItem() {
        if (goToCurrentItem != null) {
            boolean visible = goToCurrentItem.isVisible();
            boolean newState = false;
            if (audioService != null && trackIndex != -1) {
                newState = isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex;
            }
            if (visible != newState) {
                goToCurrentItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete entries in line with the cache without rebuilding the
     * menu on every event. updated records whether any visibility changed.
     */
    private void updateMenuItems() {
        boolean updated = false;
        if (cacheService != null && playlist != null) {

            String file = getCurrentFile();
            boolean downloadable = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isRemote() && !cacheService.isAvailable(file)) {
                    downloadable = true;
                }
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newState = downloadable && isDownloadable(file);
                if (visible != newState) {

                    downloadItem.setVisible(newState);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here Cancel depends only on the DOWNLOADING status of the shown file.
                boolean newState = downloadable && (cacheService != null && cacheService.getStatus(file) == CacheStatus.DOWNLOADING);
                if (visible != newState) {

                    cancelDownloadItem.setVisible(newState);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newState = cacheService.isAvailable(getCurrentFile());
                if (visible != newState) {

                    deleteItem.setVisible(newState);
                    updated = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    updated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    updated = true;
                }
            }
        }
        // supportInvalidateOptionsMenu leads to onPrepareOptionsMenu, which computes the same
        // entries again from the current state.
        if (updated) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * With -1, the tint is the text color for the background of the toolbar theme. If that theme
     * attribute cannot be resolved, the stored color stays as it was. Any other value is stored
     * directly. The stored color then tints both buttons and the five labels.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {

            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(
                        ThemeUtils.getBackgroundColor(this, theme));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39119_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads into the same content container as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        // -1 means there is no swatch. The backgrounds are then left alone, but the given toolbar
        // color is still applied.
        if (color != -1) {
            swatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColor(toolbarColor);
    }

    /**
     * Starts playback in the preferred mode. A bound container click also lands here while nothing
     * plays.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            startPlayback(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses the shown track. The call has no effect when the service is on another track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            pausePlayback();
        }
    }

}
