/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it through two bound services: an audio playback service and an audio cache service.
 * onStart picks the playlist and track, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds the services and unregisters the receivers, so
 * outside that window the service references are null and every helper falls back to a default.
 * The seek bar, time labels, status line, play/pause buttons and both menus are recomputed from
 * trackIndex, the playlist, and what each service reports for the current item's URI.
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

public class Podcast39117_Episode extends MivorioActivity {
	/**
	 * Static, so all instances of this activity share one helper; it is used only by
	 * isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Private and never reassigned in this class, so it stays true; it gates the download entries
	 * in the context menu and the download, cancel and delete items in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * -1 means not yet resolved; onCreate fills it once from AdIdProvider.getIndex.
	 */
	int adId = -1;
	/**
	 * Position in playlist of the episode on screen, or -1 before any track is chosen. It is saved
	 * under "Track" across recreation, and every broadcast, menu and status check compares the
	 * services' current index against it.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The Binding flag is set when bindService is called and the Bound flag when the connection
	 * arrives; onStop unbinds whenever the Binding flag is set, even if the connection never
	 * arrived.
	 */
	private boolean cacheBound, cacheBinding;
	/**
	 * startAudioService also sets audioBinding, so a bind made from a play request is undone in
	 * onStop like the one made in onStart.
	 */
	private boolean audioBound, audioBinding;
	/**
	 * Used by the play button and the context "play" item; onStart reloads it from
	 * PodcastPreferences, so STREAM is only the value before the first onStart.
	 */
	private PlayMode playerMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread; it carries the delayed status restore after a
	 * cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	/**
	 * Starting tint; applyToolbarTint replaces it with the theme-derived or swatch tint.
	 */
	private int toolbarTint = 0xDFFFFFFF;

	/**
	 * updatePlayPauseButtons swaps these two shared listeners onto the buttons container, so a tap
	 * anywhere on it toggles between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * These receivers are non-null only between onStart and onStop; the null checks there make
	 * registration happen once per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Can be replaced by the playlist manager's current playlist or by the audio service's live
	 * copy when both describe the same playlist.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private ProgressBar downloadProgress;

	/**
	 * Captured in onCreateOptionsMenu and null until the menu exists; every helper that toggles
	 * them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	private boolean blinkVisible;
	/**
	 * Each time the Blinker runs this, it flips the current-time label between visible and
	 * invisible, which makes the clock blink while playback is stopped, preparing or playing. It
	 * does nothing until the label has been looked up.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the audio service once a second while it plays, moving the seek bar only when the
	 * service is on this playlist and on trackIndex. Because it posts itself through the seek bar,
	 * it keeps running only while the bar exists and the service reports playing. A pause or stop
	 * ends the chain on the next tick.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null) {
					if (audioService.isPlaying() || audioService.isPaused()) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
						if (isCurrentTrack) {
							int position = audioService.getPosition();
							// A zero position (for example just after a seek to the start) shows a
							// literal "0:00" rather than a formatted value.
							if (position > 0) {
								seekBar.setProgress(position);
								setCurrentTimeText(FormatUtils.formatMillis(position));
							}
							else {
								seekBar.setProgress(0);
								setCurrentTimeText("0:00");
							}
						}

						// The reschedule is outside the current-track check, so polling continues
						// while another track plays, but this screen is not updated for it.
						if (audioService.isPlaying())
							seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Lazy lookup; onStop clears the field so the view is found again after a restart.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * Null or empty names never match, so the "" that getCurrentFileName returns when no item is
	 * shown cannot match an empty broadcast extra.
	 */
	private boolean isCurrentFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (filename.equals(getCurrentFileName()))
				return true;
		}

		return false;
	}

	/**
	 * The item's URI doubles as the cache key and as the identity that the download and cache
	 * broadcasts carry; with no playlist or no item at trackIndex it returns "".
	 */
	private String getCurrentFileName() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}

		return "";
	}

	/**
	 * True only when the bound service holds a playlist equal to ours (by isSamePlaylist) and its
	 * current index equals trackIndex; false whenever either side is missing.
	 */
	private boolean isCurrentTrackActive() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
			return audioService.currentIndex == trackIndex;
		}

		return false;
	}

	/**
	 * Unlike isCurrentTrackActive, this ignores which index the service is on, so stop and rewind
	 * act on whatever track of this playlist is playing.
	 */
	private boolean isPlaylistActive() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return false;
	}

	/**
	 * Example: if the cache reports NONE for the file and defaultStatus is PLAYING, the result is
	 * PLAYING; if the cache reports DOWNLOADED, that wins. With the cache unbound, the result is
	 * always defaultStatus.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(filename) : CacheItem.CacheStatus.NONE;
		if (status == CacheItem.CacheStatus.NONE)
			status = defaultStatus;
		return status;
	}

	/**
	 * Stores the status together with the current position when the service is on this file. With
	 * no service, another file, or a position of -1, only the status is stored.
	 */
	private void saveCacheStatus(String filename, CacheItem.CacheStatus status) {
		if (filename != null && audioCacheService != null && playlist != null) {
			int position = -1;
			// Compares against the service's current item, not trackIndex, so the position saved
			// is the live playback position of that exact URI.
			if (audioService != null && filename.equals(audioService.getCurrentItem().uri))
				position = audioService.getPosition();

			if (position != -1)
				audioCacheService.setProgressWithStatus(filename, position, status);
			else
				audioCacheService.setStatus(filename, status);
		}
	}

	/**
	 * The cache entry is marked PAUSED before the PAUSE intent is sent, so the stored status
	 * already reads PAUSED when the service's state broadcast arrives. Nothing happens unless the
	 * service is playing this very track.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
			if (isCurrentTrack) {
				if (audioCacheService != null)
				    audioCacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);

				// An explicit intent: the action string names the command, the null data carries
				// no URI, and the class selects AudioService.
				Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	/**
	 * Used for the cancel-download entries; with the cache unbound it returns false, so no cancel
	 * option is offered.
	 */
	private boolean isQueuedOrDownloading(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
		}
		else {
			return false;
		}
	}

	/**
	 * Any status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING allows a download, NONE
	 * included. With the cache unbound it returns false, which hides the download options.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
			return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
		}
		else {
			return false;
		}
	}

	/**
	 * Picks how to play the item at trackIndex, in this order. A local file or resource is played
	 * directly. A live stream or a non-remote item is ignored. Without the cache service, a toast
	 * is shown. A cached copy is played from cache. STREAM mode streams the original URL.
	 * Otherwise a download is queued if canDownload allows it. Each play path passes the seek bar
	 * position as SEEK_TO and stores it as the cached progress, so playback resumes where the bar
	 * shows.
	 */
	private void playEpisode(PlayMode playerMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// The playlist is handed to the service before the PLAY intent so that TRACK_INDEX
			// refers to this playlist; player type 2 is the value the state receiver and the
			// autoplay check look for.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.updateSession(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.isLocalFile() || item.isResource()) {
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekTo);
					if (audioCacheService != null)
						audioCacheService.setProgress(item.uri, seekTo);
					setStatusText(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);

					return;
				}

				// Live streams and items that are neither local nor remote return silently, with
				// no toast.
				if (item.isLiveStream() || !item.isRemote()) {
					return;
				}

				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				if (audioCacheService.isAvailable(item.uri)) {
					// Play the cached copy
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					// Shows STREAMING only when the service is already on this same file and
					// streaming from the network; otherwise PLAYING, since the cached copy will be
					// used.
					CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
					setStatusText(status);
					startAudioService(intent);
				}
				else if (playerMode == PlayMode.STREAM) {
					// Start the audio service with original URL for streaming
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null,getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", seekTo);
					audioCacheService.setProgress(item.uri, seekTo);
					// The mirror case: PLAYING only when the service is already on this file and
					// playing from cache; otherwise STREAMING.
					CacheItem.CacheStatus status = audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					setStatusText(status);
					startAudioService(intent);
				}
				else if (canDownload(item.uri)) {
					// Download it instead
					String sourceUrl = item.uri;
					if (sourceUrl != null && sourceUrl.length() > 0) {
						if (StorageUtils.isAvailable()) {
							// The seek position is stored before the download starts so that a
							// later playback of the downloaded copy starts from it.
							audioCacheService.setProgress(item.uri, getSeekPosition());
							if (!audioCacheService.startDownload(sourceUrl, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Renders the item at index. An index with no item leaves trackIndex and every view unchanged.
	 * On success it fills the header texts, then the cache status, the download bar, the saved
	 * position and the total time, then both menus, then the live playback state when the audio
	 * service is bound.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				trackIndex = index;

				String title = item.title;
				String description = item.description;
				String artist = "";

				String date = "";
				// A date that parses becomes relative text such as "5 min. ago"; a missing date
				// hides the date row.
				if (item.pubDate != null && item.pubDate.length() > 0) {
					Date parsedDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (parsedDate != null) {
						// The relative time is rounded to whole minutes. A date that
						// cannot be parsed is shown as its raw text.
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.pubDate;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null)
					titleView.setText(title);

				TextView trackText = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// Positions shown are 1-based, so trackIndex 2 in a 10-item playlist reads as
					// 3 of 10.
					String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(text);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}

				TextView textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				textView = (TextView) findViewById(R.id.description_text);
				// A null description falls back to the no_description string; an empty one is
				// shown as empty.
				if (textView != null)
					textView.setText(description != null ? description : getString(R.string.no_description));

				textView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The status is taken from the cache first, so the playback-state branch below can
				// overwrite it with PLAYING, PAUSED or the buffering message.
				updateCacheStatus(item.uri);
				CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
				// Only a file still downloading keeps the progress bar; any other status hides a
				// bar left over from the previous track.
				if (status != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();
				// Shows the saved position before the live position is known; updateSeekBar
				// replaces it when the service is on this track.
				restoreProgress(item.uri);

				// Item duration is in seconds while the seek bar works in milliseconds: 1800 s
				// gives a max of 1,800,000. The int product stays in range up to 2,147,483
				// seconds.
				if (item.duration > 0) {
					setTotalTimeText(FormatUtils.formatSeconds(item.duration));

					if (getSeekBar() != null)
						seekBar.setMax(item.duration * 1000);
				}

				updateGotoCurrentItem();
				updateMenuItems();

				// Follows the same branches as applyPlaybackState, but the state read here belongs
				// to the service as a whole, even when it is on another track.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());

					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing) {
						// Start seek bar updates
						updateSeekBar();

						startBlinking();
						status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped) {
						// Reset the seek bar
						resetSeekBar();

						startBlinking();
						status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						// Display a buffering message if we're streaming and not playing from cache
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}
				}

				getActivityTitleForAnalytics();
				String providerName = "Podcast (" + AdIdProvider.getName(this, adId) + ")";
			}
		}
	}

	/**
	 * With the cache unbound this does nothing, and the previous status text stays on screen.
	 */
	private void updateCacheStatus(String newFilename) {
		if (audioCacheService != null)
			setStatusText(audioCacheService.getStatus(newFilename));
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * The bar hides itself once downloaded reaches total: 500 of 1000 keeps it visible, 1000 of
	 * 1000 hides it.
	 */
	private void updateDownloadProgress(int downloaded, int total) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(total);
			downloadProgress.setProgress(downloaded);
			downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Needs currentTimeText already looked up; before that, the blinker is not started at all. The
	 * label is forced visible so that each blink cycle starts from a shown clock.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stopping leaves the label with whatever visibility the last blink gave it.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			blinker.stop();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * The item shows only when the service is bound, a track is on screen, the service holds this
	 * playlist and the playlist's current index is another track. The menu is invalidated only
	 * when visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (goToCurrentTrackItem != null) {
			boolean currentVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
			if (currentVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Drives the controls from a broadcast playback state. Playing starts seek bar polling and
	 * blinking and shows the cache status or PLAYING. Paused stops blinking and shows PAUSED.
	 * Stopped zeroes the bar, blinks and shows the cache status or nothing. Preparing blinks and
	 * shows "buffering" only for a remote item with no cached copy.
	 */
	private void applyPlaybackState(AudioService.PlaybackState state) {
		updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

		CacheItem.CacheStatus status;
		if (state == AudioService.PlaybackState.Playing) {
			// Start seek bar updates
			updateSeekBar();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.PLAYING);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();

			setStatusText(CacheItem.CacheStatus.PAUSED);
		}
		else if (state == AudioService.PlaybackState.Stopped) {
			// Reset the seek bar
			resetSeekBar();

			startBlinking();

			status = resolveCacheStatus(getCurrentFileName(), CacheItem.CacheStatus.STOPPED);
			setStatusText(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {
			startBlinking();

			// Display a buffering message if we're streaming and not playing from cache
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null && item.isRemote() && (audioCacheService == null || !audioCacheService.isAvailable(item.uri)))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility from the cache service and invalidates the
	 * menu only when a flag changes. "Streaming" here means a remote item with no cached copy.
	 * With the cache unbound or no playlist, all three items are hidden.
	 */
	private void updateMenuItems() {
		boolean needInvalidate = false;
		boolean menuVisible = audioCacheService != null && playlist != null;
		if (menuVisible) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreaming = item != null && item.isRemote() && !audioCacheService.isAvailable(filename);

			if (downloadItem != null) {
				boolean canDownload = isStreaming && canDownload(filename);
				if (downloadItem.isVisible() != canDownload) {
					downloadItem.setVisible(canDownload);
					needInvalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				// Only DOWNLOADING shows cancel here; onPrepareOptionsMenu also counts QUEUED
				// through isQueuedOrDownloading.
				boolean canCancel = isStreaming && audioCacheService != null && audioCacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;
				if (cancelDownloadItem.isVisible() != canCancel) {
					cancelDownloadItem.setVisible(canCancel);
					needInvalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean canDelete = audioCacheService.isAvailable(getCurrentFileName());
				if (deleteItem.isVisible() != canDelete) {
					deleteItem.setVisible(canDelete);
					needInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}

		if (needInvalidate)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Exactly one of play and pause is visible at a time. The container's listener is swapped to
	 * match, so tapping it performs the action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * A tint of -1 means "derive it": resolve the toolbar_theme attribute, take that theme's
	 * background color and pick a text color for it. If the attribute resolves to 0, toolbarTint
	 * keeps its previous value. As an int, an opaque white tint (0xFFFFFFFF) also equals -1 and
	 * takes the derive path.
	 */
	private void applyToolbarTint(int tint) {
		if (tint == -1) {
			// Fall back to the tint of the toolbar theme's color
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				tint = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
				toolbarTint = tint;
			}
		}
		else
			toolbarTint = tint;

		// Update the buttons and text with the tint
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape and replaces its color with the tint.
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(toolbarTint);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(toolbarTint);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(toolbarTint);
	}

	/**
	 * Only a positive saved position moves the bar; 0, or a negative value for unknown files,
	 * leaves the bar as it was.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int position = audioCacheService.getProgress(filename);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Besides zeroing the bar, it also resets the label to "0:00" when the bar cannot be found.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * The bar is re-looked up on every call. When the service is prepared and on this track, the
	 * live duration and position (both in milliseconds) set the bar and polling starts if playing.
	 * Otherwise the bar shows the cached progress for the item. The change listener is reinstalled
	 * each time, and the buttons are set at the end. With no bound service, nothing at all
	 * happens.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTimeText(FormatUtils.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// Here the total comes from the service in milliseconds, so formatMillis is used,
				// while showTrack formats the item's duration with formatSeconds.
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
					setTotalTimeText(FormatUtils.formatMillis(totalTime));
				else
					setTotalTimeText("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, DateUtils.SECOND_IN_MILLIS);
			}
			else {
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);

				if (audioCacheService != null && item != null) {
					int position = audioCacheService.getProgress(item.uri);
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. The service seeks only when it is on this track;
					// otherwise the new position is just stored as progress, and the next play
					// picks it up through getSeekPosition.
					if (fromUser && audioService != null) {
						boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
						if (isCurrentTrack) {
							audioService.seekTo(progress);
						}

						setCurrentTimeText(FormatUtils.formatMillis(progress));

						if (audioCacheService != null)
							audioCacheService.setProgress(getCurrentFileName(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			boolean playing = audioService.isPlaying() && isCurrentTrack;
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * Returns the bar position in milliseconds, or 0 when the bar cannot be found, which makes
	 * playback start at the beginning.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Free text such as buffering or download progress, as opposed to setStatusText, which maps a
	 * cache status.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other status shows its own text, so status must not
	 * be null on that path.
	 */
	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getText(this));
			}
		}
	}

	/**
	 * startService keeps the service running after this activity unbinds. Binding is requested
	 * only when not yet bound, and the connection callback then refreshes the seek bar; when
	 * already bound, the seek bar is refreshed directly.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playEpisode(playerMode);
			getActivityTitleForAnalytics();
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * On connect the binder's reference is read; a null result leaves nothing bound. The seek bar
	 * is then refreshed and the playlists reconciled. An equal playlist is replaced by the
	 * service's live copy. An idle service with another playlist, or an empty one, is given ours.
	 * A service that is busy with another playlist is left alone. With no playlist here, the
	 * service's playlist is adopted if it belongs to the episode player type 2 and names this
	 * class.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
				return;
			audioBound = true;

			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The live copy carries the service's current index and playback state,
						// which later checks such as playlist.getCurrentIndex rely on.
						playlist = servicePlaylist; // Use the live copy of the playlist
					}
					else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
						// The service's playlist isn't active, so replace it with ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else { // empty or no playlist at all
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// When the service is paused on the very track shown, the blinking clock is
				// stopped to match the paused display.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					if (audioService != null && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
							stopBlinking();
						}
					}
				}
			}
			else { // Do we have an auto play track?
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = getClass().getName();
					// Matches either the exact class name stored with the playlist or a class name
					// that contains its hint.
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameHint)) {
						playlist = servicePlaylist;
						showTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioBinding stays set, so onStop still unbinds the connection.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * On connect the shared cache file is selected and then this podcast's own cache file is
	 * merged in, the same order onStart uses on return. Then the current item's status is shown,
	 * and its saved position is restored unless the audio service is on this track, where the live
	 * position wins. cacheBound is set even when the reference is null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39117_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);

						// Restore the saved position unless the service is on this track
						if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex))
							restoreProgress(item.uri);
					}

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

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.mivorio.dev453956.app1042916.extra.CURRENT_ITEM");
				// A state applies only to the episode player (type 2) when the playlist's current
				// index is this track and the broadcast item is the same track. Any other
				// broadcast puts the controls back to idle: bar at zero, play button shown, clock
				// blinking.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameTrack(playlist.getCurrentItem())) {
					// The STATE extra must be the exact name of a PlaybackState constant; a null
					// or unknown name throws from valueOf.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoCurrentItem();
				}
				else {
					resetSeekBar();
					updatePlayPauseButtons(false);

					startBlinking();
				}
			}
			else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
				// Matched by file URI rather than by index, and each position received is also
				// stored as cached progress.
				if (isCurrentFile(filename)) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatMillis(position));
					}
					if (audioCacheService != null)
						audioCacheService.setProgress(filename, position);
				}
			}
			else if ("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Not used
			}
			else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
				int index = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", -1);
				// An unchanged index is skipped; showTrack leaves everything as is when the index
				// has no item, including the -1 default.
				if (index != trackIndex) {
					showTrack(index);
				}
			}
			else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles downloader progress, cancel and error broadcasts, but only for the URI on screen,
	 * matched through getCurrentFileName.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						long progressBytes = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev453956.app1042916.extra.TOTAL_BYTES", 0);

						// With a known size, both text and bar are shown; toProgressValue maps the
						// long byte counts to the int range the bar takes. An unknown size (0)
						// shows only the byte count, and the bar is left as is.
						if (totalBytes > 0) {
							setStatusMessage(FormatUtils.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							updateDownloadProgress(FormatUtils.toProgressValue(progressBytes), FormatUtils.toProgressValue(totalBytes));
						}
						else
							setStatusMessage(FormatUtils.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));

						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						// Immediately set status to CANCELLED
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
						// A non-empty message from the downloader is shown through the
						// error_message format; otherwise the generic ERROR status text is used.
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							// Immediately set status to ERROR
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles cache service broadcasts for the URI on screen. The extra that names the file
	 * differs by action: DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED use FROM_URI,
	 * CANCELLED uses FILENAME, ERROR and STATUS_CHANGE use FILE, and LOADED uses FILENAME for the
	 * cache file name.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
				// Only the two cache files this activity loads, the shared one and this podcast's
				// own, trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast39117_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (url.equals(getCurrentFileName())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String url = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					// The bar is hidden and the menus refreshed before the status is written, and
					// the DOWNLOADED status is then saved with the current position if the service
					// is playing that URI.
					if (url.equals(getCurrentFileName())) {
						// Immediately clear the progress bar
						hideDownloadProgress();

						// Update our menu items to reflect the state
						updateMenuItems();

						// Immediately set status to DOWNLOADED
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Save the DOWNLOADED status right away
						saveCacheStatus(url, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileName())) {
						// Immediately notify the user about the file delete
						setStatusMessage(context.getString(R.string.status_deleted));

						// Restore the regular status after a while
						if (handler != null) {
							// After 4500 ms the deleted notice is replaced by the real status:
							// PLAYING or PAUSED from the service, otherwise the cache status. If
							// both services were released in onStop meanwhile, only the menu
							// refresh runs.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null)  {
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFileName()));
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFileName()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast is shown at once, while the status line shows the deleted
						// notice for the delay above.
						Toast.makeText(Podcast39117_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileName())) {
						// Immediately notify the user about the download cancel
						setStatusText(CacheItem.CacheStatus.CANCELLED);

						// Immediately update the menu items to reflect possibly new state
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileName())) {
						String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else {
							// Immediately set status to ERROR
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						// Immediately update the menu items to reflect possibly new state
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentFileName())) {
						// Update the status text
						String status = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATUS");
						if (status != null) {
							// The STATUS extra must name a CacheItem.CacheStatus constant exactly,
							// or valueOf throws.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusText(cacheStatus);

							// Immediately update the menu items to reflect possibly new state
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39117_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Replaces the playlist with the manager's current one when it has one, then shows the
	 * "TRACK_INDEX" extra. Without that extra, the old trackIndex is kept even if the playlist
	 * changed. This extra key is the plain string, not the namespaced key used with the service.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist updatedPlaylist = Podcast39117_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				playlist = updatedPlaylist; // Use the new playlist
			}

			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				showTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Several branches can offer the same entry, such as pause or stop, so an ID already in the
	 * menu is not added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItemId, int titleId) {
		if (menu.findItem(menuItemId) == null)
			menu.add(0, menuItemId, 0, titleId);
	}

	/**
	 * Built on long press of the play, pause or buttons views, and only while the cache is bound
	 * and a playlist exists. A local, non-remote or cached item gets play, pause and stop. A
	 * remote item with no cached copy gets download, cancel, stream, pause and stop. Rewind and
	 * delete are added in both cases. IDs 11 to 19 are handled by onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null || !item.isRemote() || audioCacheService.isAvailable(getCurrentFileName())) {
				if (audioService == null) {
					// With no service, isCurrentTrackActive is false, so the condition
					// short-circuits to true and play is always offered without touching the null
					// service.
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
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
			else {
				if (downloadsEnabled && canDownload(getCurrentFileName())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileName())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileName());
				// Stream is offered only while the item is not streaming, downloading, downloaded,
				// playing or paused.
				if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackActive is false whenever the service is unbound, so audioService
				// is dereferenced only while bound.
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isAvailable(getCurrentFileName())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context actions mirror the options menu. Download, download-and-play and delete call the
		// cache service directly when bound, or send it an explicit intent otherwise; cancel does
		// nothing while it is unbound.
		switch (item.getItemId()) {
			case 15: // play
				playEpisode(playerMode);
				getActivityTitleForAnalytics();
				return true;
			case 12: // download
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileName(), false);
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case 11: // download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// A fresh request code keeps this PendingIntent from replacing one made
						// earlier with the same intent.
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast39117.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null)
							audioCacheService.startDownloadWithAutoplay(getCurrentFileName(), false, true, pendingIntent);
						else {
							Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
							intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 19: // delete
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentFileName());
				else {
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			case 18: // rewind
				if (isPlaylistActive()) {
					// Rewinds the service's current track of this playlist, which may not be the
					// one on screen. That track's saved progress is reset too, but the seek bar is
					// zeroed only when it is this track.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case 17: // stop
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case 16: // pause
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;
			case 14: // stream
				playEpisode(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case 13: // cancel download
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileName());
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39117_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns null, the stub is hidden so it takes no space.
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (adId == -1)
			adId = AdIdProvider.getIndex(this, "com.mivorio.dev453956.app1042916.Podcast39117");

		// Restore previous state
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast39117_PlaylistManager.getCurrentPlaylist();
				showTrack(newTrackIndex);
			}
		}

		// Lastly load the ad
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);

		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Starts from the theme-derived tint until onToolbarSwatchReady supplies one.
		applyToolbarTint(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key; -1 is saved when no track was shown.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tint) {
		// -1 means no swatch color: backgrounds are left unchanged, but the tint is still applied,
		// and a tint of -1 falls back to the theme.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTint(tint);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and updateGotoCurrentItem toggle items later
		// without rebuilding the menu; findItem returns null for an item the menu resource lacks.
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Stop and rewind act only when the service holds this playlist. Download, cancel and
		// delete go through the cache service, or through an intent when it is unbound.
		switch (item.getItemId()) {
			case R.id.stop:
				if (isPlaylistActive()) {
					intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case R.id.goto_current_track:
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			case R.id.download:
				if (audioCacheService != null)
					audioCacheService.startDownload(getCurrentFileName(), false);
				else {
					intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileName());
				return true;
			case R.id.delete:
				if (audioCacheService != null)
					audioCacheService.deleteFile(getCurrentFileName());
				else {
					intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			// Builds "title (details) uri", where details lists artist, album and formatted date,
			// whichever are present and in that order. For example, artist A and album B with no
			// date give "title (A, B) uri". With no playlist, the activity title is shared
			// instead.
			case R.id.share: {
				String shareText = "";
				String title = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.pubDate;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasPubDate = pubDate != null && pubDate.length() > 0;
						if (hasArtist || hasAlbum || hasPubDate) {
							String details = trackTitle + " (";
							if (hasArtist) {
								details = details + artist;
								if (hasAlbum)
									details = details + ", " + album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum) {
								details = details + album;
								if (hasPubDate) {
									Date date = DateParser.parse(pubDate);
									if (date != null)
										details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasPubDate) {
								Date date = DateParser.parse(pubDate);
								if (date != null)
									details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							trackTitle = details + ")";
						}
						shareText = trackTitle + " " + audioItem.uri;
					}
					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed every time the menu is shown, so the visibility set in updateGotoCurrentItem
		// and updateMenuItems is reapplied from current state.
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(isPlaylistActive && index != -1 && index != trackIndex);
			}
			else
				goToCurrentTrackItem.setVisible(false);
		}

		// Unlike updateMenuItems, this path also honours downloadsEnabled and offers cancel for
		// QUEUED as well as DOWNLOADING.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String filename = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isStreaming = item != null && item.isRemote() && !audioCacheService.isAvailable(filename);

			if (downloadItem != null)
				downloadItem.setVisible(isStreaming && canDownload(filename));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isStreaming && isQueuedOrDownloading(filename));
			if (deleteItem != null)
				deleteItem.setVisible(audioCacheService.isAvailable(getCurrentFileName()));
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Get the playlist we're using
		if (playlist == null)
			playlist = Podcast39117_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			if (trackIndex != -1)
				showTrack(trackIndex);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (newTrackIndex != -1)
						showTrack(newTrackIndex);
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound here, not started; with BIND_AUTO_CREATE the bind
		// creates it. A started service from startAudioService outlives the unbind in onStop.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			// Notify the service we've come back
			if (audioCacheService != null) {
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39117_cache.dat");
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev453956.app1042916.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.mivorio.dev453956.app1042916.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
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
			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheFilter);
		}

		// Does nothing until audioService is set; on a first start the connection callback makes
		// this refresh instead.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		// The save request runs first, while the cache reference is still set. After that the
		// services are unbound, the receivers unregistered, and the cached views cleared so they
		// are looked up again on the next start.
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);

		if (audioBinding) {
			unbindService(audioConnection);
			audioBound = audioBinding = false;
			audioService = null;
		}
		if (cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = cacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing these forces the next lookup after a restart, and it also stops seekBarUpdater
		// from rescheduling, since that checks seekBar first.
		statusText = null;
		seekBar = null;
	}
}
