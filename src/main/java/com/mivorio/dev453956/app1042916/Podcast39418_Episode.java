/*
 * Shows one episode from a shared podcast playlist and controls its playback and offline caching.
 * In onStart it binds to AudioService for playback and to AudioCacheService for download status
 * and saved positions, and registers three local broadcast receivers; onStop releases all of them.
 * The screen is refreshed from the service connection callbacks and from receiver events.
 * showTrack fills the texts, seek bar and menus for trackIndex, and playEpisode chooses between
 * playing, streaming and downloading. Most helpers act only when the playlist and the service they
 * need are non-null, because either service can be unbound at any moment.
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

import com.mivorio.dev453956.app1042916.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast39418_Episode extends MivorioActivity {
    /**
     * Static, so every instance of this screen shares it. The static block sets it to true and no
     * shown code changes it. It gates the download entries in the context menu and in
     * onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled;
    /**
     * Starts at -1, and onCreate looks it up only while it still holds that value. The looked-up
     * index then feeds the label that showTrack builds at its end.
     */
    int podcastKey;
    /**
     * One helper shared by all instances; isParentReachable is its only user here.
     */
    private static MivorioActivity.NavigationHelper navigationHelper;
    /**
     * Playlist position of the episode on screen, with -1 meaning none. showTrack sets it only
     * after the playlist returns an item for the offset. onSaveInstanceState stores it under
     * "Track" so a recreated screen can show the same episode.
     */
    private int trackIndex;
    private boolean showShareAction;
    /**
     * Mode used by the play button and by context item 15. It starts as STREAM and is reloaded
     * from preferences on every onStart.
     */
    private PlayMode streamMode;
    /**
     * The options items below are filled in onCreateOptionsMenu and stay null until the menu
     * exists, so every method that updates them checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Only the
     * delayed status reset after a delete uses it.
     */
    private final Handler handler;
    /**
     * Colour for the play and pause icons and the text views. applyToolbarTint replaces it when a
     * theme or swatch colour is available; otherwise the initial value stays.
     */
    private int tintColor;
    private int toolbarColor;
    /**
     * Episode list for this screen. The audio connection callback may swap it for the service's
     * own instance when both describe the same playlist, so later current-index reads then see the
     * service's state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set before bindService returns and cleared in onStop. It blocks a second bind while the
     * first connection is still pending, and it tells onStop that unbindService is needed even if
     * the connection never completed.
     */
    private boolean serviceBindRequested;
    /**
     * True only after onServiceConnected received a non-null service; onServiceDisconnected and
     * onStop clear it.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    private PlayClickListener playClickListener;
    private PauseClickListener pauseClickListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ServiceConnection audioConnection;
    private AudioCacheService cacheService;
    /**
     * Same role for the cache service as serviceBindRequested has for the audio service.
     */
    private boolean cacheBindRequested;
    private boolean cacheServiceBound;
    private AudioCacheServiceReceiver cacheReceiver;
    private ServiceConnection cacheConnection;
    private ProgressBar downloadProgress;
    /**
     * Visibility used on the blinker's next tick; each tick flips it.
     */
    private boolean blinkVisible;
    private Blinker blinker;
    /**
     * Cached lookup of the seek bar. onStop clears it, and getSeekBar or updateSeekBarState find
     * it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private FileDownloaderReceiver downloadReceiver;
    /**
     * Reposts itself every second while the service plays, keeping the seek bar and the current
     * time in step with playback.
     */
    private Runnable progressUpdater;

    static {
        // Runs once per class load, before any instance exists.
        Podcast39418_Episode.downloadsEnabled = true;
        Podcast39418_Episode.navigationHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Every listener and connection is built here, so they all exist before onCreate registers or
     * binds them.
     */
    public Podcast39418_Episode() {
        this.podcastKey = -1;
        this.trackIndex = -1;
        this.showShareAction = true;
        this.streamMode = PlayMode.STREAM;
        this.handler = new Handler();
        // Initial tint, used until applyToolbarTint resolves a theme or swatch colour.
        this.tintColor = -536870913;
        this.playClickListener = new PlayClickListener();
        this.pauseClickListener = new PauseClickListener();
        this.audioConnection = new ServiceConnection() {
            // Decides which playlist wins once the audio service is reachable, then refreshes the
            // seek bar and menus to match it.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder carries a reference to the service. If get() yields null, the method
                // returns before serviceBound is set, so the screen acts as if it were unbound.
                Podcast39418_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                if (Podcast39418_Episode.this.audioService == null) {
                    return;
                }
                Podcast39418_Episode.this.serviceBound = true;
                Podcast39418_Episode.this.updateSeekBarState();
                // With a playlist of its own, this screen installs it in three cases. The first is
                // when the service has none or an empty one. The second is when the service holds
                // a different playlist that is not Preparing, Playing or Paused. In the third,
                // when the service already has the same playlist, the screen adopts the service's
                // instance. A different playlist that is playing or paused stays in place, so
                // opening this screen never interrupts another list.
                if (Podcast39418_Episode.this.playlist != null) {
                    final Playlist servicePlaylist = Podcast39418_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast39418_Episode.this.audioService.setPlaylist(Podcast39418_Episode.this.playlist);
                        // Player type 2 marks the playlist as belonging to this kind of screen;
                        // the receiver and the no-playlist branch below filter on it.
                        Podcast39418_Episode.this.audioService.playerType = 2;
                    } else if (Podcast39418_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Podcast39418_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        Podcast39418_Episode.this.audioService.setPlaylist(Podcast39418_Episode.this.playlist);
                        Podcast39418_Episode.this.audioService.playerType = 2;
                    }
                    // A playlist change can alter which options are visible, so the menu is
                    // rebuilt.
                    Podcast39418_Episode.this.supportInvalidateOptionsMenu();
                    // If the service is paused on this exact track, blinking stops and the current
                    // time stays steady instead of flashing.
                    if (Podcast39418_Episode.this.audioService != null && Podcast39418_Episode.this.playlist.getCurrentIndex() == Podcast39418_Episode.this.trackIndex && Podcast39418_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        final AudioItem playlistItem = Podcast39418_Episode.this.playlist.getCurrentItem();
                        if (playlistItem != null && playlistItem.isSameTrack(Podcast39418_Episode.this.audioService.getCurrentItem())) {
                            Podcast39418_Episode.this.stopBlinking();
                        }
                    }
                }
                else {
                    // Without a playlist of its own, the screen takes the service's playlist only
                    // if it is non-empty, tagged with player type 2, and owned by this class.
                    // Ownership means the stored class name matches exactly or contains the stored
                    // hint. It then shows that playlist's current track.
                    final Playlist playlist = Podcast39418_Episode.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() > 0 && Podcast39418_Episode.this.audioService.getPlayerType() == 2) {
                        final String className = Podcast39418_Episode.this.getClass().getName();
                        if (className.equals(playlist.className) || className.contains(playlist.classNameHint)) {
                            Podcast39418_Episode.this.playlist = playlist;
                            Podcast39418_Episode.this.showTrack(Podcast39418_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Podcast39418_Episode.this.serviceBound = false;
                Podcast39418_Episode.this.audioService = null;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            // Cache state is loaded only once the service is bound. The shared file is switched in
            // first and this podcast's file is merged into it, so lookups below see both.
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Podcast39418_Episode.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Podcast39418_Episode.this.cacheServiceBound = true;
                if (Podcast39418_Episode.this.cacheService != null) {
                    Podcast39418_Episode.this.cacheService.switchFile("audio_cache.dat");
                    Podcast39418_Episode.this.cacheService.loadAndMerge("Podcast39418_cache.dat");
                    if (Podcast39418_Episode.this.playlist != null) {
                        final AudioItem playlistItem = Podcast39418_Episode.this.playlist.getItem(Podcast39418_Episode.this.trackIndex);
                        if (playlistItem != null) {
                            // The saved position is restored only when the audio service is not on
                            // this track. That way a live playback position already shown is not
                            // overwritten by an older stored one.
                            Podcast39418_Episode.this.updateCacheStatus(playlistItem.uri);
                            boolean active = Podcast39418_Episode.this.audioService != null && (Podcast39418_Episode.this.playlist.isSamePlaylist(Podcast39418_Episode.this.audioService.getPlaylist()) && Podcast39418_Episode.this.audioService.currentIndex == Podcast39418_Episode.this.trackIndex);
                            if (!active) {
                                Podcast39418_Episode.this.restoreProgress(playlistItem.uri);
                            }
                        }
                        // Download, cancel and delete visibility depends on cache status, which
                        // only became readable now.
                        Podcast39418_Episode.this.updateCacheMenuItems();
                    }
                }
            }
            
            // Dropping the reference makes every cache-dependent helper fall back to its
            // null-service behaviour.
            public final void onServiceDisconnected(final ComponentName name) {
                Podcast39418_Episode.this.cacheServiceBound = false;
                Podcast39418_Episode.this.cacheService = null;
            }
        };
        // Each tick toggles the current-time text between visible and invisible; the Blinker
        // decides the timing. It does nothing until the view has been looked up.
        this.blinker = new Blinker(new Runnable() {
            public final void run() {
                if (Podcast39418_Episode.this.currentTimeText != null) {
                    Podcast39418_Episode.this.currentTimeText.setVisibility(Podcast39418_Episode.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Podcast39418_Episode.this.blinkVisible = !Podcast39418_Episode.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            public final void run() {
                // Runs only while the service is playing or paused. A paused service gets one
                // final update and no repost, because only the playing check below reschedules.
                if (Podcast39418_Episode.this.seekBar != null && Podcast39418_Episode.this.audioService != null && (Podcast39418_Episode.this.audioService.isPlaying() || Podcast39418_Episode.this.audioService.isPaused())) {
                    final boolean active = Podcast39418_Episode.this.playlist != null && Podcast39418_Episode.this.playlist.isSamePlaylist(Podcast39418_Episode.this.audioService.getPlaylist()) && Podcast39418_Episode.this.audioService.currentIndex == Podcast39418_Episode.this.trackIndex;
                    // The bar moves only when the service is on this playlist and this track.
                    // Otherwise another track's position would appear on this episode's bar,
                    // although the loop keeps running.
                    if (active) {
                        // Example: a position of 65000 ms sets progress to 65000, since the bar's
                        // max is also in milliseconds. A position of 0 or less shows "0:00".
                        final int streamed = Podcast39418_Episode.this.audioService.getPosition();
                        if (streamed > 0) {
                            Podcast39418_Episode.this.seekBar.setProgress(streamed);
                            Podcast39418_Episode.this.setCurrentTime(FormatUtils.formatMillis(streamed));
                        }
                        else {
                            Podcast39418_Episode.this.seekBar.setProgress(0);
                            Podcast39418_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    if (Podcast39418_Episode.this.audioService.isPlaying()) {
                        Podcast39418_Episode.this.seekBar.postDelayed(Podcast39418_Episode.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        };
    }
    
    /**
     * Finds the view once and caches it. It still returns null when the layout lacks the id, so
     * callers check the result.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * Prefers the cache's own status and uses the given fallback only when the cache reports NONE
     * or is unbound. Example: with DOWNLOADED in the cache and PLAYING as fallback, it returns
     * DOWNLOADED. With no cache service, it returns PLAYING.
     */
    private CacheStatus resolveCacheStatus(final String url, final CacheStatus cacheStatus) {
        CacheStatus status;
        if (this.cacheService != null) {
            status = this.cacheService.getStatus(url);
        }
        else {
            status = CacheStatus.NONE;
        }
        if (status != CacheStatus.NONE) {
            return status;
        }
        return cacheStatus;
    }
    
    /**
     * An argument of -1 means the tint is derived from the toolbar theme's background. If that
     * theme attribute resolves to 0, tintColor keeps its earlier value. Any other argument becomes
     * the tint directly. The colour then goes to every control found, and missing views are
     * skipped.
     */
    private void applyToolbarTint(final int toolbarColor) {
        if (toolbarColor == -1) {
            final int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.tintColor = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, theme));
            }
        }
        else {
            this.tintColor = toolbarColor;
        }
        final ImageView play = (ImageView)this.findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and alpha and replaces its colour with the tint.
        final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
        if (play != null) {
            play.setColorFilter(this.tintColor, mode);
        }
        final ImageView pause = (ImageView)this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.tintColor, mode);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.tintColor);
        }
        final TextView statusView = (TextView)this.findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.tintColor);
        }
        final TextView trackText = (TextView)this.findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        final TextView dateView = (TextView)this.findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }
    
    /**
     * The service is started as well as bound so it keeps playing after this screen unbinds. When
     * a connection already exists, no new onServiceConnected will fire, so the seek bar is
     * refreshed here instead.
     */
    private void startAudioService(final Intent intent) {
        this.startService(intent);
        if (!this.serviceBound) {
            this.serviceBindRequested = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            this.updateSeekBarState();
        }
    }
    
    /**
     * Ids are checked first, so a menu built twice never shows two entries with the same id.
     * Entries go into group 0 with order 0, in the order of the calls.
     */
    private static void addMenuItemIfMissing(final ContextMenu contextMenu, final int itemId, final int titleRes) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleRes);
        }
    }
    
    /**
     * STOPPED and READY clear the line; every other status shows its own text. The view is looked
     * up lazily, and this method does nothing if the layout lacks it.
     */
    private void setStatusText(final CacheStatus cacheStatus) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
                this.statusText.setText("");
            }
            else {
                this.statusText.setText(cacheStatus.getText(this));
            }
        }
    }
    
    /**
     * The bar hides itself once finished. Example: progress 40 with max 100 shows it; progress 100
     * with max 100 sets it to GONE.
     */
    private void showDownloadProgressBar(final int progress, final int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Needs a playlist and a valid trackIndex. Local files and resources play at once. Remote
     * items that are not live streams require the cache service and then are either played from
     * the cache, streamed when the mode is STREAM, or queued for download. Items that are live
     * streams or not remote, and are neither local nor resource, fall through without any action.
     */
    private void playEpisode(final PlayMode playMode) {
        if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
            return;
        }
        // The playlist is handed over before the PLAY intent, so the TRACK_INDEX extra refers to
        // this playlist in the service.
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.updateSession(true);
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        if (item != null) {
            if (!item.isLocalFile() && !item.isResource()) {
                if (!item.isLiveStream() && item.isRemote()) {
                    // Remote playback decisions all read cache status, so without the bound cache
                    // service the user gets a toast and nothing starts.
                    if (this.cacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Cached copy found: the saved position comes from the seek bar in
                    // milliseconds and is stored before playback starts. The status reads
                    // STREAMING only if the service is already on this file and streaming, and
                    // PLAYING otherwise.
                    if (this.cacheService.isAvailable(item.uri)) {
                        final Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                        final int seekPosition = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                        this.cacheService.setProgress(item.uri, seekPosition);
                        CacheStatus cacheStatus;
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                            cacheStatus = CacheStatus.STREAMING;
                        }
                        else {
                            cacheStatus = CacheStatus.PLAYING;
                        }
                        this.setStatusText(cacheStatus);
                        this.startAudioService(intent);
                        return;
                    }
                    // Stream mode plays even without a cached copy. PLAYING is shown only when the
                    // service is on this file and playing from cache; otherwise the status is
                    // STREAMING.
                    if (playMode == PlayMode.STREAM) {
                        final Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", this.trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                        final int seekPosition = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                        this.cacheService.setProgress(item.uri, seekPosition);
                        CacheStatus cacheStatus;
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                            cacheStatus = CacheStatus.PLAYING;
                        }
                        else {
                            cacheStatus = CacheStatus.STREAMING;
                        }
                        this.setStatusText(cacheStatus);
                        this.startAudioService(intent);
                        return;
                    }
                    // In any other mode, the episode is downloaded only if it is not already
                    // queued, downloading, downloaded or playing. The current seek position is
                    // saved first so later playback can resume there.
                    if (this.canDownload(item.uri)) {
                        final String fromUri = item.uri;
                        if (fromUri != null && fromUri.length() > 0) {
                            // Downloads need external storage, so without it the user sees a toast
                            // and nothing is queued.
                            if (!StorageUtils.isAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            this.cacheService.setProgress(item.uri, this.getSeekPosition());
                            // A false result means the cache service refused the download; the
                            // user is told and no playback starts.
                            if (!this.cacheService.startDownload(fromUri, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else {
                // Local and resource items need no cache. The position is saved only when the
                // cache service is bound, and the status always reads PLAYING.
                final Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", this.trackIndex);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                final int seekPosition = this.getSeekPosition();
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                if (this.cacheService != null) {
                    this.cacheService.setProgress(item.uri, seekPosition);
                }
                this.setStatusText(CacheStatus.PLAYING);
                this.startAudioService(intent);
            }
        }
    }
    
    /**
     * Exactly one of play and pause is visible after each call. The shared buttons container gets
     * the listener for the opposite action, so tapping it toggles playback.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            int visibility;
            if (playing) {
                visibility = View.GONE;
            }
            else {
                visibility = View.VISIBLE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton != null) {
            int visibility;
            if (playing) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.GONE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }
    
    /**
     * Example: a status of QUEUED, DOWNLOADING, DOWNLOADED or PLAYING returns false, while NONE,
     * CANCELLED or ERROR returns true. Without the cache service the answer is always false.
     */
    private boolean canDownload(final String url) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheStatus status = this.cacheService.getStatus(url);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }
    
    /**
     * An offset with no item leaves the screen and trackIndex unchanged. Otherwise the texts are
     * filled first, then cache status and saved position, then duration, then menus, and last the
     * live playback state, so live values override saved ones.
     */
    private void showTrack(int offset) {
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(offset);
        if (item != null) {
            this.trackIndex = offset;
            final String title = item.title;
            final String description = item.description;
            final String dateText = item.pubDate;
            // With artist set to the empty string here, the else branch below runs and the three
            // artist views are hidden.
            final String artist = "";
            String date;
            // An empty or missing date hides the date view further down.
            if (dateText != null && dateText.length() > 0) {
                final Date parsedDate = DateParser.parse(item.pubDate);
                final Date now = new Date();
                if (parsedDate != null) {
                    // Relative time with minute resolution; a date that fails to parse
                    // is shown as the raw feed text.
                    date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                }
                else {
                    date = item.pubDate;
                }
            }
            else {
                date = "";
            }
            final TextView titleText = (TextView)this.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(title);
            }
            final TextView trackText = (TextView)this.findViewById(R.id.track_text);
            if (this.trackIndex != -1 && this.playlist != null) {
                // One-based for display. Example: trackIndex 0 in a playlist of 5 passes 1 and 5
                // to the x_of_y format.
                final String text = this.getString(R.string.x_of_y, new Object[] { this.trackIndex + 1, this.playlist.size() });
                if (trackText != null) {
                    trackText.setText(text);
                    trackText.setVisibility(View.VISIBLE);
                }
            }
            else if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
            final TextView dateView = (TextView)this.findViewById(R.id.date_text);
            if (date != null && date.length() > 0) {
                if (dateView != null) {
                    dateView.setText(date);
                    dateView.setVisibility(View.VISIBLE);
                }
            }
            else if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
            final TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
            if (descriptionText != null) {
                String text;
                // A null description shows the no-description text; an empty one is shown as it
                // is.
                if (description != null) {
                    text = description;
                }
                else {
                    text = this.getString(R.string.no_description);
                }
                descriptionText.setText(text);
            }
            final TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            final View artistLine = this.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.findViewById(R.id.artist_text);
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            // The status line shows cache state first; the playback-state block below may replace
            // it.
            this.updateCacheStatus(item.uri);
            // The download bar stays only while this episode is actively downloading, and a queued
            // episode hides it as well.
            if ((this.cacheService != null ? this.cacheService.getStatus(item.uri) : CacheStatus.NONE) != CacheStatus.DOWNLOADING) {
                this.hideDownloadProgress();
            }
            this.restoreProgress(item.uri);
            // Item durations are in seconds and the seek bar works in milliseconds. Example: 1800
            // s gives a max of 1,800,000 and total time from formatSeconds(1800). A duration of 0
            // keeps the previous max and total text.
            if (item.duration > 0) {
                this.setTotalTime(FormatUtils.formatSeconds(item.duration));
                if (this.getSeekBar() != null) {
                    this.seekBar.setMax(item.duration * 1000);
                }
            }
            this.updateGotoTrackItem();
            this.updateCacheMenuItems();
            // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a screen opened
            // mid-playback shows the same state a broadcast would have set.
            if (this.audioService != null) {
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                final AudioService.PlaybackState currentState = this.audioService.getState();
                if (currentState == AudioService.PlaybackState.Playing) {
                    this.updateSeekBarState();
                    this.startBlinking();
                    this.setStatusText(this.resolveCacheStatus(this.getCurrentUrl(), CacheStatus.PLAYING));
                }
                else if (currentState == AudioService.PlaybackState.Paused) {
                    this.stopBlinking();
                    this.setStatusText(CacheStatus.PAUSED);
                }
                else if (currentState == AudioService.PlaybackState.Stopped) {
                    this.resetSeekBar();
                    this.startBlinking();
                    this.setStatusText(this.resolveCacheStatus(this.getCurrentUrl(), CacheStatus.STOPPED));
                }
                else if (currentState == AudioService.PlaybackState.Preparing) {
                    this.startBlinking();
                    if (this.playlist != null) {
                        final AudioItem trackItem = this.playlist.getItem(this.trackIndex);
                        if (trackItem != null && trackItem.isRemote() && (this.cacheService == null || !this.cacheService.isAvailable(trackItem.uri))) {
                            this.setStatusMessage(this.getString(R.string.buffering));
                        }
                    }
                }
            }
            this.getActivityTitleForAnalytics();
            new StringBuilder("Podcast (").append(AdIdProvider.getName(this, this.podcastKey)).append(")");
        }
    }
    
    /**
     * Checks only that the service holds this playlist; unlike isCurrentTrack, the service may be
     * on any index.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * True for QUEUED as well as DOWNLOADING, which is why the cancel entry in the context menu
     * also appears for queued items.
     */
    private boolean isDownloading(final String url) {
        if (this.cacheService == null) {
            return false;
        }
        final CacheStatus status = this.cacheService.getStatus(url);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }
    
    /**
     * Needs the service on this playlist and at this screen's trackIndex. Most pause, stop and
     * menu decisions rely on it.
     */
    private boolean isCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
    }
    
    /**
     * An empty or null URL never matches. So when there is no current item, and getCurrentUrl
     * returns "", events never count as belonging to this screen.
     */
    private boolean isCurrentFile(final String url) {
        return url != null && url.length() > 0 && url.equals(this.getCurrentUrl());
    }
    
    /**
     * Does nothing unless the service is playing this exact track. PAUSED is recorded in the cache
     * before the PAUSE intent is sent, so the stored status is already right when the state
     * broadcast arrives.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentUrl(), CacheStatus.PAUSED);
            }
            this.startService(new Intent("com.mivorio.dev453956.app1042916.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
        }
    }
    
    private void setStatusMessage(final String text) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(text);
        }
    }
    
    /**
     * Returns milliseconds, the seek bar's unit, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (this.getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }
    
    private void updateCacheStatus(final String url) {
        if (this.cacheService != null) {
            this.setStatusText(this.cacheService.getStatus(url));
        }
    }
    
    /**
     * Returns "" when there is no playlist or no item at trackIndex; isCurrentFile treats that as
     * no match.
     */
    private String getCurrentUrl() {
        if (this.playlist != null) {
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }
    
    /**
     * A saved progress of 0 or less leaves the bar and the time text as they were, so a fresh
     * episode does not reset a display set elsewhere.
     */
    private void restoreProgress(final String url) {
        if (this.cacheService != null) {
            final int progress = this.cacheService.getProgress(url);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }
    
    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar)this.findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }
    
    private void setTotalTime(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }
    
    /**
     * The go-to-current-track item is visible only when the service plays this playlist but at
     * another index than the one shown. The menu is rebuilt only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            final boolean visible = this.gotoTrackItem.isVisible();
            final AudioService audioService = this.audioService;
            boolean newVisible;
            if (audioService != null && this.trackIndex != -1 && this.isPlaylistActive()) {
                newVisible = false;
                if (this.playlist != null) {
                    newVisible = false;
                    if (this.playlist.getCurrentIndex() != this.trackIndex) {
                        newVisible = true;
                    }
                }
            }
            else {
                newVisible = false;
            }
            if (visible != newVisible) {
                this.gotoTrackItem.setVisible(newVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }
    
    private void setCurrentTime(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }
    
    /**
     * An episode counts as cacheable when it is remote and has no cached copy. Download shows when
     * it is cacheable and canDownload allows it. Cancel shows only while the status is
     * DOWNLOADING. Delete shows whenever a cached copy exists. Without the cache service or a
     * playlist, all three are hidden.
     */
    private void updateCacheMenuItems() {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null) {
            final String currentUrl = this.getCurrentUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean cacheable = item != null && item.isRemote() && !this.cacheService.isAvailable(currentUrl);
            if (this.downloadItem != null) {
                final boolean visible = this.downloadItem.isVisible();
                final boolean show = cacheable && this.canDownload(currentUrl);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                final boolean visible = this.cancelDownloadItem.isVisible();
                final boolean show = cacheable && (this.cacheService != null && this.cacheService.getStatus(currentUrl) == CacheStatus.DOWNLOADING);
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                final boolean visible = this.deleteItem.isVisible();
                final boolean show = this.cacheService.isAvailable(this.getCurrentUrl());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        // The menu is rebuilt only when visibility changed, so frequent progress events do not
        // keep invalidating it.
        if (changed) {
            this.supportInvalidateOptionsMenu();
        }
    }
    
    /**
     * Used when playback stops or moves to another track; the time text is reset even if the seek
     * bar is missing.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    
    /**
     * Always looks the seek bar up again, because onStop clears the cached view. When the service
     * is prepared on this track, the bar shows live duration and position. Otherwise it shows the
     * position saved in the cache. The change listener is reattached on every call.
     */
    private void updateSeekBarState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            final boolean playlistActive = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex;
            AudioItem item = null;
            // Example: a prepared service with duration 240000 ms and position 30000 sets max
            // 240000 and progress 30000. A duration of 0 or less shows "0:00" as the total time.
            if (this.audioService.isPrepared() && playlistActive) {
                this.seekBar.setMax(this.audioService.getDuration());
                final int streamed = this.audioService.getPosition();
                if (streamed > 0) {
                    this.seekBar.setProgress(streamed);
                    this.setCurrentTime(FormatUtils.formatMillis(streamed));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                String totalTime;
                if (duration > 0) {
                    totalTime = FormatUtils.formatMillis(duration);
                }
                else {
                    totalTime = "0:00";
                }
                this.setTotalTime(totalTime);
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second updater, which keeps reposting itself while
                    // playback continues.
                    this.seekBar.postDelayed(this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
            else {
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                // Without a cache entry or an item, the bar goes to 0 but the time text is left
                // unchanged.
                if (this.cacheService != null && item != null) {
                    final int progress = this.cacheService.getProgress(item.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(FormatUtils.formatMillis(progress));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act. The service seeks only when it is on this track, but the
                // position is saved for the current URL in every case, so a later play starts from
                // the dragged point.
                public final void onProgressChanged(final SeekBar seekBar, int progress, final boolean fromUser) {
                    if (fromUser && Podcast39418_Episode.this.audioService != null) {
                        final boolean active = Podcast39418_Episode.this.playlist != null && Podcast39418_Episode.this.playlist.isSamePlaylist(Podcast39418_Episode.this.audioService.getPlaylist()) && Podcast39418_Episode.this.audioService.currentIndex == Podcast39418_Episode.this.trackIndex;
                        if (active) {
                            Podcast39418_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast39418_Episode.this.setCurrentTime(FormatUtils.formatMillis(progress));
                        if (Podcast39418_Episode.this.cacheService != null) {
                            Podcast39418_Episode.this.cacheService.setProgress(Podcast39418_Episode.this.getCurrentUrl(), progress);
                        }
                    }
                }
                
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            // The pause button shows only when the service plays this very track. Playback of
            // another track leaves the play button visible here.
            this.updatePlayPauseButtons(this.audioService.isPlaying() && playlistActive);
        }
    }
    
    /**
     * Stops the toggling; the current-time view keeps the visibility of its last tick.
     */
    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }
    
    /**
     * Requires the time view to be found already, via setCurrentTime. It forces the view visible
     * so blinking starts from a shown state.
     */
    private void startBlinking() {
        if (this.blinker != null && this.currentTimeText != null) {
            this.blinker.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast39418_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    /**
     * Returning false leaves window colouring to this screen, through onToolbarSwatchReady.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    
    /**
     * Reachability is checked with the "material" key through the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return Podcast39418_Episode.navigationHelper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }
    
    /**
     * Handles ids 11 to 19, which onCreateContextMenu adds. Cases that break out of the switch go
     * to the shared tail at the end, which also returns true. Unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            // Downloads the episode and passes a PendingIntent that can start playback of this
            // track when the download completes. A bound cache service takes the request directly;
            // otherwise a DOWNLOAD intent with the same extras starts the service.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing an earlier one for the same target.
                        final int code = RequestCodes.next();
                        final PendingIntent autoplayIntent = Podcast39418.createAutoplayIntent(this, this.playlist, this.trackIndex, item.title, code);
                        if (this.cacheService != null) {
                            this.cacheService.startDownloadWithAutoplay(this.getCurrentUrl(), false, true, autoplayIntent);
                            break;
                        }
                        final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", this.getCurrentUrl());
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT", autoplayIntent);
                        this.startService(intent);
                        break;
                    }
                }
                return true;
            }
            // Download only, with AUTOPLAY false; the intent path covers the case where the cache
            // service is not bound.
            case 12: {
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUrl(), false);
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", this.getCurrentUrl());
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancelling works only through a bound cache service; without it the item does
            // nothing.
            case 13: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                    return true;
                }
                return true;
            }
            // Forces streaming whatever the preferred play mode is.
            case 14: {
                this.playEpisode(PlayMode.STREAM);
                break;
            }
            // Uses the play mode loaded from preferences in onStart.
            case 15: {
                this.playEpisode(this.streamMode);
                break;
            }
            case 16: {
                if (this.isCurrentTrack()) {
                    this.pausePlayback();
                    return true;
                }
                return true;
            }
            // STOP is sent only when the service holds this playlist, even if it is on another
            // track.
            case 17: {
                if (this.isPlaylistActive()) {
                    final Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    this.startService(intent);
                    return true;
                }
                return true;
            }
            // Rewinds the service and clears the saved position of the playlist's current item.
            // The seek bar resets only when the service is on the track shown, so rewinding
            // another track leaves this bar alone.
            case 18: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                        return true;
                    }
                    return true;
                }
                return true;
            }
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentUrl());
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", this.getCurrentUrl());
                this.startService(intent);
                return true;
            }
        }
        this.getActivityTitleForAnalytics();
        return true;
    }
    
    /**
     * Inflates the controls, wires the buttons and their context menus, and then tries to show a
     * restored or requested track. The ad, the volume stream and the theme tint come last.
     * Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast39418_activity_title);
        // The controls layout replaces the stub; an inflated id of NO_ID keeps the id given in the
        // controls layout itself.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden so it takes no space.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // The same context menu opens from play, pause and the buttons container.
            this.registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }
        if (this.podcastKey == -1) {
            this.podcastKey = AdIdProvider.getIndex(this, "com.mivorio.dev453956.app1042916.Podcast39418");
        }
        // A restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it once the playlist is loaded.
        if (bundle != null) {
            this.trackIndex = bundle.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }
        // Only when no index was restored is the launching intent's TRACK_INDEX used; the playlist
        // is taken from the playlist manager.
        if (this.playlist != null && this.trackIndex == -1) {
            final Intent intent = this.getIntent();
            if (intent != null) {
                final int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast39418_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
        // With STREAM_MUSIC the hardware volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyToolbarTint(-1);
    }
    
    /**
     * The header is always set. Entries follow only when the cache service and a playlist exist,
     * since nearly every choice depends on cache status.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        if (this.cacheService == null) {
            return;
        }
        if (this.playlist == null) {
            return;
        }
        final AudioItem item = this.playlist.getItem(this.trackIndex);
        // Remote episodes without a cached copy get download, cancel and stream entries as their
        // status allows. Pause and stop appear only when the service is on this track.
        if (item != null && item.isRemote() && !this.cacheService.isAvailable(this.getCurrentUrl())) {
            if (Podcast39418_Episode.downloadsEnabled && this.canDownload(this.getCurrentUrl())) {
                addMenuItemIfMissing(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(contextMenu, 12, R.string.audio_context_menu_download);
            }
            if (this.isDownloading(this.getCurrentUrl())) {
                addMenuItemIfMissing(contextMenu, 13, R.string.audio_context_menu_cancel_download);
            }
            final CacheStatus cacheStatus = this.cacheService.getStatus(this.getCurrentUrl());
            // Stream is offered only while the episode is not already streaming, downloading,
            // downloaded, playing or paused.
            if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED) {
                addMenuItemIfMissing(contextMenu, 14, R.string.audio_context_menu_stream);
            }
            if (this.isCurrentTrack() && this.audioService.isPlaying()) {
                addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        else if (this.audioService == null) {
            if (!this.isCurrentTrack() || !this.audioService.isPlaying()) {
                addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
            }
        }
        else {
            if (!this.isCurrentTrack() || !this.audioService.isPlaying()) {
                addMenuItemIfMissing(contextMenu, 15, R.string.audio_context_menu_play);
            }
            if (this.isCurrentTrack() && this.audioService.isPlaying()) {
                addMenuItemIfMissing(contextMenu, 16, R.string.audio_context_menu_pause);
            }
            if (this.isCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                addMenuItemIfMissing(contextMenu, 17, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only once the bar has moved past 0.
        if (this.seekBar != null && this.seekBar.getProgress() > 0) {
            addMenuItemIfMissing(contextMenu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is added whenever a cached copy exists, in either branch above.
        if (this.cacheService.isAvailable(this.getCurrentUrl())) {
            addMenuItemIfMissing(contextMenu, 19, R.string.audio_context_menu_delete);
        }
    }
    
    /**
     * Captures the four items that later updates toggle; each can be null if the menu resource
     * lacks it. When sharing is turned off, the Share item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps Share in the toolbar instead of the
                // overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The extra true argument goes to the superclass's own menu setup.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Reuses a running screen for another episode. The playlist is refreshed from the manager, and
     * the requested track is shown only when the intent carries an index.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            final Playlist currentPlaylist = Podcast39418_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.playlist = currentPlaylist;
            }
            final int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                this.showTrack(index);
            }
        }
    }
    
    /**
     * Mirrors the context menu for the toolbar and overflow items. Download and delete fall back
     * to service intents when the cache service is not bound.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default: {
                return super.onOptionsItemSelected(menuItem);
            }
            case R.id.cancel_download: {
                if (this.cacheService != null) {
                    this.cacheService.cancelDownload(this.getCurrentUrl());
                }
                return true;
            }
            case R.id.delete: {
                if (this.cacheService != null) {
                    this.cacheService.deleteFile(this.getCurrentUrl());
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", this.getCurrentUrl());
                this.startService(intent);
                return true;
            }
            case R.id.download: {
                if (this.cacheService != null) {
                    this.cacheService.startDownload(this.getCurrentUrl(), false);
                    return true;
                }
                final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", this.getCurrentUrl());
                intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Jumps to the playlist's current index. With no playlist or no current track, it
            // shows a toast naming which one is missing.
            case R.id.goto_current_track: {
                if (this.playlist != null) {
                    final int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        this.showTrack(currentIndex);
                        return true;
                    }
                }
                String message;
                if (this.playlist == null) {
                    message = this.getString(R.string.error_no_playlist);
                }
                else {
                    message = this.getString(R.string.no_current_track);
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            }
            case R.id.rewind: {
                if (this.isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.cacheService != null && this.playlist != null) {
                        final AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.cacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (this.getSeekBar() != null && this.isCurrentTrack()) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Builds "title (author, source, date)" from whichever parts are present, then appends
            // the URI. Example: title "Ep", no author, source "Show", a parseable date, gives "Ep
            // (Show, <date>) <uri>". With no playlist, the share text is the window title.
            case R.id.share: {
                String itemText = "";
                String shareText = this.getTitle().toString();
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        String title = item.title;
                        final String author = item.artist;
                        final String source = item.album;
                        final String dateText = item.pubDate;
                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasSource = source != null && source.length() > 0;
                        final boolean hasDate = dateText != null && dateText.length() > 0;
                        // With none of the three parts present, no parentheses are added and the
                        // bare title is used.
                        if (hasAuthor || hasSource || hasDate) {
                            String details = title + " (";
                            if (hasAuthor) {
                                details = details + author;
                                if (hasSource) {
                                    details = details + ", " + source;
                                }
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasSource) {
                                details = details + source;
                                if (hasDate) {
                                    final Date date = DateParser.parse(dateText);
                                    if (date != null) {
                                        details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else if (hasDate) {
                                final Date date = DateParser.parse(dateText);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        itemText = title + " " + item.uri;
                    }
                    shareText = itemText;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[] { shareText }));
                this.startActivity(intent);
                return true;
            }
            // Stop acts only when the service holds this playlist.
            case R.id.stop: {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
                    return true;
                }
                return true;
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Recomputes every toggled item just before the menu shows. Go-to-track appears only when the
     * service holds this playlist and the current index is valid and differs from the one shown.
     * Download items also require downloadsEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                final int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(matches && currentIndex != -1 && currentIndex != this.trackIndex);
            }
            else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        if (Podcast39418_Episode.downloadsEnabled && this.cacheService != null && this.playlist != null) {
            final String currentUrl = this.getCurrentUrl();
            final AudioItem item = this.playlist.getItem(this.trackIndex);
            final boolean cacheable = item != null && item.isRemote() && !this.cacheService.isAvailable(currentUrl);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(cacheable && this.canDownload(currentUrl));
            }
            if (this.cancelDownloadItem != null) {
                // Unlike updateCacheMenuItems, cancel here also shows for a queued download,
                // through isDownloading.
                this.cancelDownloadItem.setVisible(cacheable && this.isDownloading(currentUrl));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.cacheService.isAvailable(this.getCurrentUrl()));
            }
        }
        else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Read back in onCreate so a recreated screen shows the same episode.
        bundle.putInt("Track", this.trackIndex);
    }
    
    /**
     * Shows the episode first, then binds both services, registers the receivers, and refreshes
     * the seek bar. The connection callbacks later refine the display once the services arrive.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.playlist == null) {
            this.playlist = Podcast39418_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
            else {
                final Intent intent = this.getIntent();
                if (intent != null) {
                    final int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        // Reloaded on each start so a change made in preferences applies when the user comes back.
        this.streamMode = PodcastPreferences.getDefaultPlayMode(this);
        // The requested flag stops a second bind while the first connection is still pending;
        // onStop clears both flags so the next start binds again.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            // Started as well as bound so the cache service keeps running downloads after this
            // screen unbinds.
            this.startService(intent);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (this.cacheServiceBound && this.cacheService != null) {
            this.cacheService.switchFile("audio_cache.dat");
            this.cacheService.loadAndMerge("Podcast39418_cache.dat");
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and sets the field back to null, so the pair stays balanced.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.downloadReceiver == null) {
            final IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloadReceiver = new FileDownloaderReceiver();
            if (this.downloadReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloadReceiver, fileDownloaderFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR");
            audioCacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, audioCacheFilter);
            }
        }
        // Shows saved or live progress now; if the audio service is not yet connected, this does
        // nothing and onServiceConnected repeats it.
        this.updateSeekBarState();
    }
    
    /**
     * Cache state is saved before unbinding, because the cacheService reference is cleared below.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.cacheService);
        // Unbinds even when the connection was only requested, so a pending bind is not left
        // behind.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.downloadReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloadReceiver);
            this.downloadReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // These views are looked up again on the next start.
        this.statusText = null;
        this.seekBar = null;
    }
    
    /**
     * A background of -1 leaves the controls bar and header colours unchanged. The foreground
     * value still goes to applyToolbarTint, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout controlsBar = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
            final LinearLayout episodeHeader = (LinearLayout)this.findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTint(foregroundColor);
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }
    
    /**
     * Pauses only when the service plays this track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        public final void onClick(final View view) {
            Podcast39418_Episode.this.pausePlayback();
        }
    }
    
    /**
     * Plays in the preferred mode from the current seek position.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        public final void onClick(final View view) {
            Podcast39418_Episode.this.playEpisode(Podcast39418_Episode.this.streamMode);
            Podcast39418_Episode.this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Reacts only to events for this screen's episode URL, or to loads of the two cache files it
     * uses. Each handled event updates the status line and the cache menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                // Loads of other podcasts' cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39418_cache.dat"))) {
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    Podcast39418_Episode.this.hideDownloadProgress();
                    Podcast39418_Episode.this.updateCacheMenuItems();
                    Podcast39418_Episode.this.setStatusText(CacheStatus.DOWNLOADED);
                    // -1 means the service is not on this track: the DOWNLOADED status is recorded
                    // without a position, so a stored position is not overwritten with a missing
                    // one.
                    int playbackPosition = -1;
                    // If the service is playing this track, its live position is stored with the
                    // DOWNLOADED status, so a later resume starts from there.
                    if (file != null && Podcast39418_Episode.this.cacheService != null && Podcast39418_Episode.this.playlist != null) {
                        if (Podcast39418_Episode.this.isCurrentTrack()) {
                            playbackPosition = Podcast39418_Episode.this.audioService.getPosition();
                        }
                        if (playbackPosition != -1) {
                            Podcast39418_Episode.this.cacheService.setProgressWithStatus(file, playbackPosition, CacheStatus.DOWNLOADED);
                        }
                        else {
                            Podcast39418_Episode.this.cacheService.setStatus(file, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    Podcast39418_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                    // "Deleted" stays for 4.5 seconds. After that the status goes back to playback
                    // state, or to cache status when nothing plays or the service is unbound, and
                    // the menus are refreshed.
                    if (Podcast39418_Episode.this.handler != null) {
                        Podcast39418_Episode.this.handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (Podcast39418_Episode.this.audioService != null) {
                                    if (Podcast39418_Episode.this.audioService.isPlaying()) {
                                        Podcast39418_Episode.this.setStatusText(CacheStatus.PLAYING);
                                    }
                                    else if (Podcast39418_Episode.this.audioService.isPaused()) {
                                        Podcast39418_Episode.this.setStatusText(CacheStatus.PAUSED);
                                    }
                                    else if (Podcast39418_Episode.this.cacheService != null) {
                                        Podcast39418_Episode.this.setStatusText(Podcast39418_Episode.this.cacheService.getStatus(Podcast39418_Episode.this.getCurrentUrl()));
                                    }
                                }
                                else if (Podcast39418_Episode.this.cacheService != null) {
                                    Podcast39418_Episode.this.setStatusText(Podcast39418_Episode.this.cacheService.getStatus(Podcast39418_Episode.this.getCurrentUrl()));
                                }
                                Podcast39418_Episode.this.updateCacheMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast39418_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Cancellations are matched on the FILENAME extra compared against the current
                // URL.
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    Podcast39418_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    // A non-empty error message is shown in full; otherwise the generic ERROR text
                    // appears.
                    final String error = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Podcast39418_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { error }));
                    }
                    else {
                        Podcast39418_Episode.this.setStatusText(CacheStatus.ERROR);
                    }
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    final String status = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATUS");
                    if (status != null) {
                        // valueOf needs the extra to be exactly the name of a CacheStatus
                        // constant.
                        final CacheStatus value = CacheStatus.valueOf(status);
                        Podcast39418_Episode.this.setStatusText(value);
                        Podcast39418_Episode.this.updateCacheMenuItems();
                    }
                }
            }
        }
    }
    
    /**
     * Applies player state, position, track changes and errors from AudioService to this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
                final AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.CURRENT_ITEM");
                // The state is applied only for player type 2 when the playlist's current index
                // equals trackIndex and the broadcast item is that same track. Any other state
                // broadcast resets the controls, as if nothing were playing here.
                if (playerType == 2 && Podcast39418_Episode.this.playlist != null && currentItem != null && Podcast39418_Episode.this.playlist.getCurrentIndex() == Podcast39418_Episode.this.trackIndex && currentItem.isSameTrack(Podcast39418_Episode.this.playlist.getCurrentItem())) {
                    // valueOf needs the STATE extra to be a PlaybackState constant name.
                    final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    Podcast39418_Episode.this.updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        Podcast39418_Episode.this.updateSeekBarState();
                        Podcast39418_Episode.this.startBlinking();
                        Podcast39418_Episode.this.setStatusText(Podcast39418_Episode.this.resolveCacheStatus(Podcast39418_Episode.this.getCurrentUrl(), CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        Podcast39418_Episode.this.stopBlinking();
                        Podcast39418_Episode.this.setStatusText(CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        Podcast39418_Episode.this.resetSeekBar();
                        Podcast39418_Episode.this.startBlinking();
                        Podcast39418_Episode.this.setStatusText(Podcast39418_Episode.this.resolveCacheStatus(Podcast39418_Episode.this.getCurrentUrl(), CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        Podcast39418_Episode.this.startBlinking();
                        if (Podcast39418_Episode.this.playlist != null) {
                            final AudioItem item = Podcast39418_Episode.this.playlist.getItem(Podcast39418_Episode.this.trackIndex);
                            if (item != null && item.isRemote() && (Podcast39418_Episode.this.cacheService == null || !Podcast39418_Episode.this.cacheService.isAvailable(item.uri))) {
                                Podcast39418_Episode.this.setStatusMessage(Podcast39418_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // Playing can move the service onto a track other than the one shown, so the
                    // go-to-track item is re-evaluated.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast39418_Episode.this.updateGotoTrackItem();
                    }
                }
                else {
                    Podcast39418_Episode.this.resetSeekBar();
                    Podcast39418_Episode.this.updatePlayPauseButtons(false);
                    Podcast39418_Episode.this.startBlinking();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {
                // Only positions for this episode's URL are applied. Each one is also saved in the
                // cache, so leaving and coming back resumes there.
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (Podcast39418_Episode.this.isCurrentFile(file)) {
                    final int position = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
                    if (Podcast39418_Episode.this.getSeekBar() != null) {
                        Podcast39418_Episode.this.seekBar.setProgress(position);
                        Podcast39418_Episode.this.setCurrentTime(FormatUtils.formatMillis(position));
                    }
                    if (Podcast39418_Episode.this.cacheService != null) {
                        Podcast39418_Episode.this.cacheService.setProgress(file, position);
                    }
                }
            }
            else if ("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {}
            else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
                // An index equal to the one already shown is skipped, so the screen is not redrawn
                // for no change.
                final int index = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", -1);
                if (index != Podcast39418_Episode.this.trackIndex) {
                    Podcast39418_Episode.this.showTrack(index);
                }
            }
            else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action) && Podcast39418_Episode.this.audioService != null) {
                Podcast39418_Episode.this.setStatusText(CacheStatus.ERROR);
            }
        }
    }
    
    /**
     * Turns download progress, cancel and error events for the current episode into the status
     * line and the progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    final long progress = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES", 0L);
                    // With a known total, both byte counts go through toProgressValue to become
                    // progress and max, so the bar hides itself at completion. With an unknown
                    // total (0), only the downloaded byte count is shown and the bar is left
                    // unchanged.
                    if (total > 0L) {
                        Podcast39418_Episode.this.setStatusMessage(FormatUtils.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast39418_Episode.this.showDownloadProgressBar(FormatUtils.toProgressValue(progress), FormatUtils.toProgressValue(total));
                    }
                    else {
                        Podcast39418_Episode.this.setStatusMessage(FormatUtils.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    Podcast39418_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    Podcast39418_Episode.this.hideDownloadProgress();
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
            else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                // A failed download hides the progress bar; a message, if present, replaces the
                // generic error text.
                if (file != null && file.length() > 0 && file.equals(Podcast39418_Episode.this.getCurrentUrl())) {
                    final String error = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Podcast39418_Episode.this.setStatusMessage(context.getString(R.string.error_message, new Object[] { error }));
                    }
                    else {
                        Podcast39418_Episode.this.setStatusText(CacheStatus.ERROR);
                    }
                    Podcast39418_Episode.this.hideDownloadProgress();
                    Podcast39418_Episode.this.updateCacheMenuItems();
                }
            }
        }
    }
}
