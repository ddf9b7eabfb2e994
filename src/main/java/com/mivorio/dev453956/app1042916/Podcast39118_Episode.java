/*
 * Shows one episode of a shared podcast playlist and drives its playback and offline caching. The
 * activity binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions in onStart, and releases both bindings in onStop. Three local broadcast receivers keep
 * the status line, seek bar, play/pause buttons and menu items in step with those services.
 * showTrack fills the views for trackIndex, and playItem hands the playlist to the player and then
 * sends a PLAY intent or queues a download. Either service reference may still be null whenever a
 * method runs, so each method checks playlist, audioService and audioCacheService before using
 * them.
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

import java.util.Date;

/**
 * The screen state that matters is playlist plus trackIndex, which together name the episode
 * shown; the services report their own playlist and index, and most checks compare the two.
 */
public class Podcast39118_Episode extends MivorioActivity {

    /**
     * Static, so it is one setting for every instance; onPrepareOptionsMenu and
     * onCreateContextMenu only offer the download, cancel and delete entries while it is true.
     */
    private static boolean downloadEnabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AdIdProvider.getIndex, and showTrack
     * passes it to AdIdProvider.getName.
     */
    int podcastId = -1;
    /**
     * -1 means no episode is shown yet. Only showTrack changes it, and only for an index whose
     * item exists; onCreate reads it back from the "Track" entry of the saved state. Most checks
     * compare it with audioService.currentIndex or playlist.getCurrentIndex().
     */
    private int trackIndex = -1;
    /**
     * Fallback tint. applyThemeColor keeps it when called with -1 and no toolbar theme attribute
     * resolves.
     */
    private int themeColor = 0xDFFFFFFF;
    private int swatchColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private Playlist playlist;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * it removes the item.
     */
    private boolean shareEnabled = true;
    static private MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Used by the play button and context item 15. onStart overwrites it with the mode from
     * PodcastPreferences, so STREAM only applies before the first onStart.
     */
    private PlayMode playbackSource = PlayMode.STREAM;

    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Created with the activity, so its posts run on that thread; only the DELETED handler uses
     * it, to restore the status line after a delay.
     */
    private final Handler uiHandler = new Handler();

    private AudioService audioService;
    /**
     * audioBound becomes true only once the connection yields a non-null service. audioBinding
     * becomes true as soon as bindService is requested, which is what onStop checks before it
     * unbinds.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39118_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper; the literal is passed through unchanged.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reconciles this screen's playlist with the one the service already holds. An empty service
     * gets ours. A different playlist replaces the service's only when nothing is preparing,
     * playing or paused. An identical one is adopted so that index and state reads see the live
     * object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioService = (AudioService) binder.serviceReference.get();
            // Returning here leaves audioBound false, so startAudioService will try to bind again
            // on the next play.
            if (audioService == null) {
                return;
            }
            audioBound = true;

            // Runs before the playlist reconciliation, so the seek bar first reflects whatever the
            // service reports for the current trackIndex.
            updateSeekBar();

            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Player type 2 identifies this episode player. AudioServiceReceiver ignores
                    // STATE_CHANGED broadcasts with any other type, and onStart and playItem send
                    // the same value.
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(currentPlaylist)) {
                    if (currentPlaylist.playbackState != AudioService.PlaybackState.Preparing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Playing &&
                        currentPlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        //switch playlist if no playback in progress
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Keeps the service's instance instead of ours. getCurrentIndex and
                    // playbackState then follow the player without copying, and later
                    // isSamePlaylist checks compare against the same object.
                    playlist = currentPlaylist;
                }

                // Rebuilds the options menu so that onPrepareOptionsMenu can show the
                // go-to-current-track item now that the service is known.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // When the service is paused on the episode shown, the elapsed time stops
                    // blinking and stays visible. Example: paused at index 4 while trackIndex is 4
                    // and the items match, so stopBlink runs.
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null &&
                                audioItem.isSameTrack(audioService.getCurrentItem())) {
                            stopBlink();
                        }
                    }
                }
            } else {
                //check if there's a global playlist
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0 &&
                        audioService.getPlayerType() == 2) {
                    String name = getClass().getName();
                    if (name.equals(currentPlaylist.className) ||
                            name.contains(currentPlaylist.classNameHint)) {
                        //this the same episode as global playlist
                        playlist = currentPlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
            audioService = null;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private boolean cacheBinding = false;
    /**
     * After loading the cache tables, the status line is refreshed. The saved position is applied
     * to the seek bar unless the player is already on this track of this playlist; in that case
     * updateSeekBar supplies the live position instead.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            //get service
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Set even when the binder held no reference.
            cacheBound = true;

            if (audioCacheService != null) {
                // The shared table is selected first and the podcast's own table is merged into
                // it. onStart repeats the same pair when the binding survives, and the LOADED
                // broadcast for either name refreshes the menu.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39118_cache.dat");

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String fileName = audioItem.uri;
                        updateCacheStatus(fileName);

                        boolean restoreProgress = false;
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (audioService.currentIndex == trackIndex) {
                                restoreProgress = true;
                            }
                        }
                        //restore progress if playback isn't ongoing
                        if (!restoreProgress) {
                            restoreProgress(fileName);
                        }
                    }
                    // Runs even when the item is missing, so download entries are hidden as soon
                    // as the cache becomes available.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    private SeekBar seekBar;

    /**
     * Lazy lookup. onStop clears the field, so after a restart the view is found again. Callers
     * that get a non-null result then use the seekBar field directly, because this method has just
     * set it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private TextView statusText;
    private TextView timeCurrent;
    private TextView timeTotal;
    // toggles the current time text on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Forces the text visible when blinking starts, so a stop that happened while hidden does not
     * leave the time invisible. Both calls are skipped until timeCurrent has been looked up by
     * setCurrentTime.
     */
    private void startBlink() {
        if (blinker != null)
            if (timeCurrent != null) {
                blinker.start();
                timeCurrent.setVisibility(View.VISIBLE);
            }
    }

    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;


    /**
     * The item's uri doubles as the cache key and as the file name compared against every
     * broadcast. The result is the empty string when there is no playlist or no item at
     * trackIndex, and the receivers require a non-empty name before comparing.
     */
    private String getCurrentFileName() {
        String fileName = "";
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                fileName = audioItem.uri;
            }
        }
        return fileName;
    }

    /**
     * False while the cache service is unbound. Otherwise any status outside the four busy or
     * finished states allows a download. Example: CANCELLED, ERROR or STREAMING return true, while
     * QUEUED returns false.
     */
    private boolean canDownload(String fileName) {
        boolean download = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            download = cacheStatus != CacheItem.CacheStatus.QUEUED &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADING &&
                        cacheStatus != CacheItem.CacheStatus.DOWNLOADED &&
                        cacheStatus != CacheItem.CacheStatus.PLAYING;
        }
        return download;
    }

    /**
     * Drives the cancel entries in onPrepareOptionsMenu and the context menu; false while the
     * cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        boolean queuedOrDownloading = false;
        if (audioCacheService != null) {
            CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(fileName);
            queuedOrDownloading = (cacheStatus == CacheItem.CacheStatus.QUEUED
                    || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Same test as isPlaylistActive, plus the player's index must equal the shown trackIndex.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    /**
     * Each item's visibility is compared with its new value, and the menu is invalidated only when
     * something changed. This matters because every FileDownloader PROGRESS broadcast calls this
     * method. onPrepareOptionsMenu then recomputes the same three items with its own rules; there
     * the cancel item also shows for QUEUED and downloadEnabled is applied.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            // Download and cancel only apply to remote items that are not already on disk. Delete
            // depends solely on the file being available in the cache.
            boolean allowMenuItems = audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.isAvailable(fileName);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = allowMenuItems && canDownload(fileName);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = allowMenuItems &&
                        (audioCacheService != null &&
                                audioCacheService.getStatus(fileName) ==
                                        CacheItem.CacheStatus.DOWNLOADING);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    changed = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible =
                        audioCacheService.isAvailable(getCurrentFileName());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    changed = true;
                }
            }
        } else {
            // Without a cache service or a playlist, nothing about the file is known, so all three
            // items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Visible when the player runs this playlist but its current index differs from the episode on
     * screen. Example: the player is on index 3 and the user views index 5, so the item appears
     * and selecting it calls showTrack(3).
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !(playlist != null
                    && playlist.getCurrentIndex() == trackIndex);
            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Shows free text such as buffering, download progress or error messages. setStatusText shows
     * the label of a cache status instead.
     */
    private void setStatusMessage(final String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void setStatusText(CacheItem.CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY blank the line, so an idle episode shows no status. Every other
            // status shows its own text.
            if (cacheStatus == CacheItem.CacheStatus.STOPPED ||
                    cacheStatus == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getText(this));
            }
        }
    }

    private void setCurrentTime(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Does nothing, and leaves trackIndex unchanged, when the index has no item. Otherwise the
     * method sets trackIndex, fills the text views, restores the file's saved position and seek
     * bar length, refreshes menu visibility, and, when the player is bound, mirrors its state as
     * AudioServiceReceiver does for STATE_CHANGED.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem == null) {
                return;
            }
            trackIndex = index;
            String title = audioItem.title;

            String description = audioItem.description;
            String dateText = "";
            // A parsable date is shown relative to now, at minute resolution and with an
            // abbreviated month. Text that DateParser cannot parse is shown unchanged, and a
            // missing or empty pubDate hides the date view.
            if (audioItem.pubDate != null && audioItem.pubDate.length() > 0) {
                Date date = DateParser.parse(audioItem.pubDate);
                Date now = new Date();
                if (date != null) {
                    CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(
                            date.getTime(),
                            now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                    dateText = timeSpan.toString();
                } else {
                    //display string as-is
                    dateText = audioItem.pubDate;
                }
            }

            TextView titleTextView = (TextView) findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(title);
            }

            TextView trackTextView = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && playlist != null) {
                // The displayed position is one-based. Example: trackIndex 0 in a 12-item playlist
                // fills x_of_y with 1 and 12.
                String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                if (trackTextView != null) {
                    trackTextView.setText(trackText);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);
            if (dateText == null || dateText.length() <= 0) {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setText(dateText);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            }

            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
            if (descriptionTextView != null) {
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descriptionTextView.setText(description);
            }

            TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            String artist = "";
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            //update cache status
            String file = audioItem.uri;
            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
            if (audioCacheService != null) {
                cacheStatus = audioCacheService.getStatus(file);
            }
            updateCacheStatus(file);
            // A download bar left over from the previously shown episode is hidden unless this
            // file is itself downloading. The next PROGRESS broadcast makes it visible again.
            if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                //clear download progress
                hideDownloadProgress();
            }

            //restore saved playback position
            restoreProgress(file);

            //update total time
            if (audioItem.duration > 0) {
                setTotalTime(FormatUtils.formatSeconds(audioItem.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(audioItem.duration * 1000);
                }
            }

            updateGotoTrackItem();
            updateMenuItems();

            // This reads the global player state even if it is playing a different track. The
            // receiver only reacts for the matching track, so both paths are needed after a track
            // switch.
            if (audioService != null) {
                setControlsPlaying(audioService.isPlaying());

                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    startBlink();
                    // While playing, a cached file shows its real cache status (for example
                    // DOWNLOADED); only a file the cache knows nothing about falls back to
                    // PLAYING.
                    setStatusText(resolveCacheStatus(getCurrentFileName(),
                            CacheItem.CacheStatus.PLAYING));
                } else if (playbackState == AudioService.PlaybackState.Paused) {
                    stopBlink();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    startBlink();
                    setStatusText(resolveCacheStatus(getCurrentFileName(),
                            CacheItem.CacheStatus.STOPPED));
                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                    startBlink();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isRemote()) {
                            // Buffering is shown only for remote items that still have to be
                            // fetched; an item available in the cache prepares from disk without
                            // that message.
                            if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            String screenName = getActivityTitleForAnalytics();
            screenName = "Podcast (" + AdIdProvider.getName(this, podcastId) + ")";
        }
    }

    /**
     * A cache status of NONE, which includes the case of an unbound cache service, is replaced by
     * the caller's default. Example: streaming a never-downloaded file gives PLAYING, while a
     * downloaded one keeps DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileName,
                                                     CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheStatus = audioCacheService != null
                ? audioCacheService.getStatus(fileName)
                : CacheItem.CacheStatus.NONE;
        if (cacheStatus == CacheItem.CacheStatus.NONE) {
            //use default status
            cacheStatus = defaultStatus;
        }
        return cacheStatus;
    }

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
     * Shows exactly one of the play and pause buttons. The container's click listener is swapped
     * to match, so tapping anywhere on the controls plays or pauses.
     */
    private void setControlsPlaying(final boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Does nothing unless trackIndex is an index of the playlist. The service is
     * handed our playlist before the PLAY intent, so TRACK_INDEX refers to this playlist. Bundled
     * and resource items play at once. Remote items need the cache service: cached files play from
     * disk, the STREAM mode streams, and otherwise a download is queued.
     */
    private void playItem(final PlayMode preferredPlayMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The seek position comes from the seek bar in milliseconds, the unit the player
                // and the cache service both use.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.updateSession(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isResource()) {
                    Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        // The start position is also stored in the cache, so a later visit
                        // restores it even if playback never reports a position.
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean cached = audioCacheService.isAvailable(audioItem.uri);
                    if (cached) {
                        //file on disk
                        Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                        //set current audio cache service position to sync up
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                        // A cached file still shows STREAMING when the player is already streaming
                        // this very file, because the running playback does not switch source.
                        setStatusText(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isStreaming()
                                ? CacheItem.CacheStatus.STREAMING
                                : CacheItem.CacheStatus.PLAYING);
                        startAudioService(intent);
                    } else if (preferredPlayMode == PlayMode.STREAM) {
                        Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekPosition);
                        audioCacheService.setProgress(audioItem.uri, seekPosition);

                        // Conversely, a stream request shows PLAYING when the player is already
                        // playing this file from the cache.
                        setStatusText(audioService != null &&
                                isCurrentFile(audioService.getCurrentItem().uri) &&
                                audioService.isPlayingFromCache()
                                ? CacheItem.CacheStatus.PLAYING
                                : CacheItem.CacheStatus.STREAMING);
                        startAudioService(intent);
                    } else {
                        //download
                        if (canDownload(audioItem.uri)) {
                            String sourceUrl = audioItem.uri;
                            if (sourceUrl != null && sourceUrl.length() > 0) {
                                // Downloads need external storage. Without it the user gets a
                                // toast and no download is queued.
                                if (StorageUtils.isAvailable()) {
                                    audioCacheService.setProgress(audioItem.uri,
                                            getSeekPosition());
                                    if (!audioCacheService.startDownload(sourceUrl,
                                            true)) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty or null name never counts as the current file, even when getCurrentFileName also
     * returns the empty string.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null &&
                fileName.length() > 0 &&
                fileName.equals(getCurrentFileName());
    }

    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * startService lets playback continue once this activity unbinds in onStop. Binding is added
     * only when not yet bound, and audioConnection then syncs the playlist and seek bar; if
     * already bound, the seek bar is refreshed right away. Setting audioBinding makes onStop
     * unbind.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Sent as a service command, so it works without a live binding; the player's state broadcast
     * then updates the controls.
     */
    private void stopAudioService() {
        Intent stopIntent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP",
                null, getApplicationContext(),
                AudioService.class);
        startService(stopIntent);
    }

    /**
     * Acts only when the player is on this playlist and on this episode. The cache entry is marked
     * PAUSED before the PAUSE command is sent, so the status seen by other screens matches.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileName(),
                        CacheItem.CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PAUSE",
                    null, getApplicationContext(),
                    AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * menu.add does not check for existing ids, so this guard keeps each context entry single even
     * if two branches would add it.
     */
    private static void addMenuItem(ContextMenu menu, final int actionId, final int titleId) {
        //check if we've added it already
        if (menu.findItem(actionId) == null) {
            menu.add(0, actionId, 0, titleId);
        }
    }

    /**
     * The live branch applies when the player is prepared on this episode: max, position and total
     * come from the player in milliseconds. Example: a position of 65000 shows
     * FormatUtils.formatMillis(65000) and a progress of 65000. Otherwise the cache's saved
     * position is used, or 0. The change listener is re-attached on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrackActive = isPlaylistActive && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrackActive) {
                //update existing track
                seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalDuration = audioService.getDuration();
                setTotalTime(totalDuration > 0 ? FormatUtils.formatMillis(totalDuration) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-per-second refresh loop only while playing; seekBarUpdater
                    // keeps rescheduling itself as long as the player plays.
                    seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                AudioItem audioItem = playlist != null ?
                        playlist.getItem(trackIndex) :
                        null;
                if (audioCacheService == null || audioItem == null) {
                    //no cache to query
                    //just set progress to zero
                    seekBar.setProgress(0);
                } else {
                    //find cached position
                    int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    } else {
                        //just set progress to zero
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // setProgress calls made by this class also reach this callback, with fromUser
                    // false. Ignoring them keeps position updates from the player from being
                    // echoed back as seeks.
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrackActive = isPlaylistActive && audioService.currentIndex == trackIndex;

                            // Seeking is sent to the player only for the active episode. For any
                            // other episode the dragged position is just shown and saved, and
                            // playItem later starts from it.
                            if (isCurrentTrackActive) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatMillis(progress));
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentFileName(), progress);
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

            // Resets the buttons to match the player; any other track playing shows the play
            // button here.
            setControlsPlaying(isCurrentTrackActive && audioService.isPlaying());
        }
    }

    /**
     * Refreshes the seek bar and elapsed time from the player once per second, only when it is on
     * this episode. The loop posts itself again only while playing, so a pause or stop ends it
     * until updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlaylistActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrackActive = isPlaylistActive && audioService.currentIndex == trackIndex;

                if (isCurrentTrackActive) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //begin playback
            playItem(playbackSource);
            // Its return value is not used; the call is made for its effect alone.
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Handles the player's local broadcasts. STATE_CHANGED changes the controls only when it comes
     * from player type 2 and concerns the episode shown; for any other episode the screen is reset
     * to the idle look. Positions and track changes are applied the same way.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev453956.app1042916.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem =
                        (AudioItem) intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null && broadcastItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        broadcastItem.isSameTrack(playlist.getCurrentItem())) {

                    // STATE must hold the exact name of a PlaybackState value; Enum.valueOf throws
                    // for a null or unknown name.
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateName);
                    setControlsPlaying(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileName(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlink();
                        setStatusText(resolveCacheStatus(getCurrentFileName(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (audioCacheService == null || !audioCacheService.isAvailable(item.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    //enable goto current track menu if available
                    if (AudioService.PlaybackState.valueOf(stateName)
                            == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // The broadcast concerns another track or player, so this screen shows a zero
                    // position, the play button and a blinking time.
                    resetSeekBar();
                    setControlsPlaying(false);
                    startBlink();
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                // SEEK_POSITION is in milliseconds and also goes to the cache, so the saved
                // position follows playback without a separate save.
                if (isCurrentFile(fileName)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field. The screen follows the player to its new
                // track only when that index differs from the one shown.
                int trackIndex = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast39118_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles the cache service's local broadcasts. Each one that names a file is matched against
     * the current episode's uri first, so events for other episodes are ignored. Note that the
     * file is read from different extras: FROM_URI for downloads and deletes, FILENAME for
     * CANCELLED and LOADED, FILE for ERROR and STATUS_CHANGE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (fileName != null) {
                    // Only loads of the two tables selected in onStart and cacheConnection refresh
                    // the menu.
                    if (fileName.equals("audio_cache.dat") ||
                            fileName.equals("Podcast39118_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // When the audio service is bound and on this file, its current position is stored
                // together with DOWNLOADED; otherwise only the status is stored.
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    //set downloaded status
                    if (fileName != null && audioCacheService != null && playlist != null) {
                        // The position is taken from the player only when its current item is this
                        // file; -1 marks the case where there is none.
                        int position = audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                ? audioService.getPosition() : -1;
                        if (position != -1) {
                            audioCacheService.setProgressWithStatus(fileName, position,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fileName,
                                    CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    // 4500 ms delay. The "deleted" message stays readable before the line returns
                    // to the player's state, or else to the file's cache status.
                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //update current status
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(
                                                getCurrentFileName()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(
                                            getCurrentFileName()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast39118_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    String errorMsg = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                    // A non-empty message from the service is shown wrapped in error_message;
                    // otherwise the generic ERROR status text is used.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    String newStatus = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATUS");
                    if (newStatus != null) {
                        // STATUS must hold the exact name of a CacheStatus value; Enum.valueOf
                        // throws for an unknown name.
                        setStatusText(CacheItem.CacheStatus.valueOf(newStatus));
                        updateMenuItems();
                    }
                }
            }
        }
    }

    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * Only a positive saved position changes the seek bar, so a file with no saved progress keeps
     * whatever the bar already shows.
     */
    private void restoreProgress(String fileName) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getProgress(fileName);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatMillis(progress));
            }
        }
    }

    /**
     * Shows download progress for the current episode. When the total size is known, the status
     * line shows progress against it and the bar is filled. When it is not known, only the
     * downloaded size is shown.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    long progressBytes = intent.getLongExtra(
                            "com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES",
                            0);
                    long totalBytes = intent.getLongExtra(
                            "com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES",
                            0);
                    if (totalBytes > 0) {
                        setStatusMessage(FormatUtils.formatProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same FormatUtils.toProgressValue
                        // conversion for the int-based ProgressBar, so their ratio is kept. The
                        // bar disappears once progress reaches the total.
                        int progress = FormatUtils.toProgressValue(progressBytes);
                        int total = FormatUtils.toProgressValue(totalBytes);
                        if (downloadProgress == null) {
                            //try to recover
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            // Becomes GONE on the update where the converted progress equals the
                            // total.
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    // Cancelled and failed downloads hide the bar, because no further PROGRESS
                    // broadcast will hide it.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 &&
                        fileName.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            //retry
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Inflates the controls into the stub. It attaches the click listeners and context menus to
     * the play button, pause button and their container, so a long press offers the context
     * actions. It then resolves the podcast id and the episode index from saved state or the
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39118_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id, so the music_controls and button lookups
            // find the views inside it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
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

        if (podcastId == -1) {
            podcastId = AdIdProvider.getIndex(this, "com.mivorio.dev453956.app1042916.Podcast39118");
        }

        if (savedInstanceState != null) {
            // Restores the index saved under "Track" in onSaveInstanceState; onStart then shows it
            // once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39118_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyThemeColor to derive the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColor(-1);
    }

    /**
     * Reuses this instance for a new episode. A playlist held by the manager replaces the current
     * one, and a valid TRACK_INDEX extra is shown; without one the old episode stays on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast39118_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The order is: load the playlist and show the episode, then bind both services, then register
     * receivers, then refresh the seek bar. The connections arrive later and repeat the
     * service-dependent parts of showTrack through their callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast39118_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int currentTrackIndex;
            // A kept trackIndex, from saved state or an earlier start, wins over the launch
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                //resume at index
                currentTrackIndex = trackIndex;
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                }
            }
        }

        playbackSource = PodcastPreferences.getDefaultPlayMode(this);

        // The player is bound without being started here, and the START intent carries player type
        // 2. startAudioService starts it when the user plays. The two flags keep a second bind
        // from being requested while one is pending.
        if (!audioBound && !audioBinding) {
            //get audio service
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.START",
                    null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE",
                    2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache service is both started and bound; BIND_IMPORTANT raises its priority to
            // that of this activity while bound.
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When the binding survived, the tables are reselected and merged as cacheConnection
            // does, because no new connection callback will run.
            if (cacheBound && audioCacheService != null) {
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast39118_cache.dat");
            }
        }

        // Receivers are created only while their field is null. onStop unregisters them and clears
        // the fields, so each start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev453956.app1042916.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheFilter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED");
            audioCacheFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING");
            audioCacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
            }
        }

        // Gives the seek bar its position from whichever service is already bound. If neither is
        // bound yet, the connections call it again.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Tears down in reverse of onStart. The cache is asked to save while audioCacheService is
     * still set. Fields are cleared by hand because unbinding does not trigger
     * onServiceDisconnected. Cached view references are dropped so they are looked up again next
     * time.
     */
    @Override
    protected void onStop() {
        super.onStop();

        //persist cache data
        AudioCacheService.requestSave(this, audioCacheService);

        //unbind services
        if (audioBinding) {
            // Guarded by audioBinding rather than audioBound, so a binding still pending or left
            // unbound after a null service is released too.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        //unregister receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the shown episode under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("Track", trackIndex);
        // Always call the superclass to save the
        // view hierarchy state
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        //save reference
        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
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

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Runs after each invalidate. The go-to item shows when the player has our playlist and the
     * playlist's current index is set and differs from the shown one. The download, cancel and
     * delete items also require downloadEnabled, and the cancel item shows for queued as well as
     * downloading files.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {

                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean enableGotoItem = isActive &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex;
                gotoTrackItem.setVisible(enableGotoItem);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Without a cache service, a playlist or download permission, all three file items are
        // hidden, whatever their earlier state.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            //download, cancel, and delete
            String fileName = getCurrentFileName();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean allowMenuItems = audioItem != null &&
                    audioItem.isRemote() &&
                    !audioCacheService.isAvailable(fileName);

            if (downloadItem != null) {
                downloadItem.setVisible(allowMenuItems && canDownload(fileName));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(allowMenuItems && isQueuedOrDownloading(fileName));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(
                        audioCacheService.isAvailable(getCurrentFileName()));
            }
        } else {
            //hide menu items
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
        Intent intent;
        // File actions go to the bound cache service directly. When it is not bound, they are sent
        // as service intents with the file in FROM_URI, so they still run.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileName(), false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Shows the episode the playlist marks as current. A toast explains when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                int messageId;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }
                    messageId = R.string.no_current_track;
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startPreferences();
                return true;
            case R.id.rewind:
                // Rewinds whichever track the player is on and clears that track's saved position.
                // The visible bar is reset only when that track is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share:
                shareText();
                return true;
            case R.id.stop:
                if (isPlaylistActive()) {
                    stopAudioService();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The ids 11 to 19 are the ones onCreateContextMenu adds. Cases that return exit directly.
     * Cases that break (play, stream, and download-and-play with an item) continue to the call
     * below before returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            default:
                return super.onContextItemSelected(item);
            case 11:
                //download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    //create pending intent
                    if (audioItem != null) {
                        // A fresh request code for each pending intent keeps two requests from
                        // being merged by the system. The cache service fires the intent after the
                        // download so that this episode starts playing.
                        int requestId = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast39118.createPlayIntent(this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestId);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithAutoplay(
                                    getCurrentFileName(),
                                    false,
                                    true,
                                    pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI",
                                    getCurrentFileName());
                            downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(
                            getCurrentFileName(),
                            false);
                } else {
                    intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(
                            getCurrentFileName());
                }
                return true;
            case 14:
                //stream
                playItem(PlayMode.STREAM);
                break;
            case 15:
                playItem(playbackSource);
                break;
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                // Stops the player whenever it holds this playlist, even if it is on another
                // episode.
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP",
                            null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case 19:
                //delete local file
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(
                            getCurrentFileName());
                } else {
                    intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Built each time the menu opens. A remote episode not yet cached offers download, cancel,
     * stream, pause and stop entries according to its cache status. Any other episode offers play,
     * pause and stop. In both cases rewind and delete are added when they apply. Nothing but the
     * header is added until the cache service and playlist are available.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            //download and play
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null && audioItem.isRemote()
                    && !audioCacheService.isAvailable(getCurrentFileName())) {
                //disable download menu items if download not allowed
                if (downloadEnabled && canDownload(getCurrentFileName())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String fileName = getCurrentFileName();

                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                if (audioCacheService != null) {
                    cacheStatus = audioCacheService.getStatus(fileName);
                }

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. Example: a CANCELLED file allows streaming, while
                // a PAUSED one does not.
                boolean allowStream = (cacheStatus != CacheItem.CacheStatus.STREAMING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADING
                        && cacheStatus != CacheItem.CacheStatus.DOWNLOADED
                        && cacheStatus != CacheItem.CacheStatus.PLAYING
                        && cacheStatus != CacheItem.CacheStatus.PAUSED);

                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                //play, pause, and stop
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        //resume episode or playlist
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        //resume episode or playlist
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() &&
                            (audioService.isPlaying() ||
                                    audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Uses the seekBar field as it stands, so rewind is only offered while the bar is
            // known and away from zero.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            //if local file, show delete option
            if (audioCacheService.isAvailable(getCurrentFileName())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch color. Otherwise the controls bar and episode header take the swatch
     * color as background, and the adjusted color, or the -1 fallback, tints the foreground.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int adjustedColor) {
        if (color != -1) {
            swatchColor = color;

            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(adjustedColor);
    }

    /**
     * -1 derives the tint from the toolbar theme: ThemeUtils picks a text color for that theme's
     * background. If the attribute does not resolve, themeColor keeps its previous value. Example:
     * a first call with no toolbar theme leaves 0xDFFFFFFF. The tint then goes to the play/pause
     * icons and the banner texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentBanner = (TextView) findViewById(R.id.time_current);
        if (timeCurrentBanner != null) {
            timeCurrentBanner.setTextColor(themeColor);
        }
        TextView statusTextBanner = (TextView) findViewById(R.id.status_text);
        if (statusTextBanner != null) {
            statusTextBanner.setTextColor(themeColor);
        }
        TextView timeTotalTextBanner = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextBanner != null) {
            timeTotalTextBanner.setTextColor(themeColor);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(themeColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(themeColor);
        }
    }

    /**
     * The content ad is requested again in the same slot when the base class signals a delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this,
               (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    private void startPreferences() {
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
    }

    /**
     * Builds "title (artist, album, date) uri" from whatever parts the item has, and wraps it in
     * listening_to for a plain-text share. Example: title "Ep 5" with artist "Host" and a parsable
     * date gives "Ep 5 (Host, " plus the short date, then ") " and the uri. Without a playlist,
     * the activity title is shared instead.
     */
    private void shareText() {
        String title = getTitle().toString();
        if (playlist != null) {
            String shareLine = "";
            //append track title to share text
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                String trackTitle = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String pubDate = audioItem.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = pubDate != null && pubDate.length() > 0;
                // The brackets are added only when at least one of artist, album or date is
                // present; otherwise the text is just the title, a space and the uri.
                if (hasArtist || hasAlbum || hasDate) {
                    String stringToShare = trackTitle + " (";
                    if (hasArtist) {
                        stringToShare += artist;
                        if (hasAlbum) {
                            stringToShare += ", " + album;
                        }
                        if (hasDate) {
                            Date dateToDisplay = DateParser.parse(pubDate);
                            if (dateToDisplay != null) {
                                stringToShare += ", " + DateUtils.formatDateTime(
                                        Podcast39118_Episode.this,
                                        dateToDisplay.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasAlbum) {
                        stringToShare += album;
                        if (hasDate) {
                            Date dateToDisplay = DateParser.parse(pubDate);
                            if (dateToDisplay != null) {
                                stringToShare += ", " + DateUtils.formatDateTime(
                                        Podcast39118_Episode.this,
                                        dateToDisplay.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasDate) {
                        Date dateToDisplay = DateParser.parse(pubDate);
                        if (dateToDisplay != null) {
                            stringToShare += DateUtils.formatDateTime(
                                    Podcast39118_Episode.this,
                                    dateToDisplay.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    stringToShare += ")";
                    trackTitle = stringToShare;
                }
                trackTitle += " ";
                trackTitle += audioItem.uri;
                shareLine = trackTitle;
            }
            title = shareLine;
        }

        // ACTION_SEND with text/plain lets the user choose any app that accepts shared text.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        finish();
        //call base implementation
        super.onBackPressed();
    }
}
