package com.mivorio.dev453956.app1042916;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast39119 extends MivorioActivity
	implements View.OnClickListener, PodcastListAdapter.ItemClickListener, PodcastListAdapter.ContextMenuListener {

	/**
	 * Static, so shared by every instance; while true, the context menu offers download entries
	 * for remote episodes that are not yet available offline.
	 */
	private static boolean downloadEnabled = true;

	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * audioCacheBound turns true only in cacheConnection's onServiceConnected, while
	 * audioCacheBindRequested turns true as soon as bindService is called, so onStart does not
	 * bind twice while a connection is pending and onStop still unbinds a binding that never
	 * connected.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheStatusTask cacheStatusTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Episode whose details dialog 3 is fetching; set by the context-menu action, cleared by
	 * showTrackInfo, a cancel or onDestroy, and saved in onSaveInstanceState so a recreated screen
	 * knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from the saved bundle and compared in isNewBadHtml; volatile, so a write on one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * With autoPlayTrack, a play request that waits for both the service connection and the
	 * playlist; whichever of audioConnection and updateList finds both ready serves it and clears
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean configurationRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * True only while a refresh has started but no refresh menu item exists yet to animate;
	 * onCreateOptionsMenu starts the animation when it sees it, and the flag is saved across
	 * recreation.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item; set when Playlist.canExpand reports the
	 * playlist as expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be visible; its OK button and cancel clear it, and
	 * it is saved so the dialog content is rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheStatusProvider cacheSnapshot;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarSwatch;
	private String statusText;
	int adId;

	/**
	 * Sound request waiting on a permission: type 1, 2 or 3 selects ringtone, notification or
	 * alarm, and the item is the playlist row; -1 in both means nothing is pending.
	 */
	private int pendingPermissionType;
	private int pendingPermissionItem;

	private PlayMode streamMode;
	private Toast toast;
	private int cachedPosition;
	private int cachedDuration;
	private boolean audioServiceBound;
	private boolean audioBindRequested;
	private boolean ringtoneEnabled;
	private boolean notificationSoundEnabled;
	private boolean alarmSoundEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	private boolean blinkVisible;
	private final Handler uiHandler;
	private int displayRotation;
	/**
	 * Row to play once ready, read from the launching intent's "AutoPlayTrack" extra; -1 means
	 * none.
	 */
	private int autoPlayTrack;
	/**
	 * Produces "podcast_event" by lowercasing the type name and adding a suffix.
	 */
	private static String getAnalyticsEventName() {
		return "Podcast" .toLowerCase() + "_event";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
	@Override 
	protected String getActivityTypeForAnalytics() { return "Podcast"; }

	@Override 
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override 
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override 
	protected void onUserLeaveHint() {
	}
	/**
	 * Builds the share text: the title, then an optional parenthesised part of artist, album and
	 * formatted publish date joined by commas, then a space and the uri; without a title the uri
	 * alone is used. For example title "Ep 1", artist "Ann", no album and a publish date give "Ep
	 * 1 (Ann, <date>) " followed by the uri. The result is passed through the listening_to format
	 * string even when the text is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.pubDate;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							// The publish date is shown as an abbreviated date without the time of
							// day, formatted for the device locale.
							Date date = DateParser.parse(year);
							title += ", " +DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							Date date = DateParser.parse(year);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						Date date = DateParser.parse(year);
						title += DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				text = title + item.uri;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Second step of the sound-setting chain, reached once changing system settings is allowed.
	 * The request is recorded first so the permission callback can finish it; with storage
	 * permission already granted it is applied at once and the pending fields cleared. Otherwise
	 * it either explains the need in a dialog whose OK asks for permission, or asks directly; in
	 * both cases the type doubles as the request code, so onRequestPermissionsResult switches on
	 * 1, 2 or 3.
	 */
	private void applyWithPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionItem = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (type) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionItem = -1;
			pendingPermissionType = -1;
			return;
		}

		// True when the user declined before without choosing not to be asked again, so the
		// explanation is shown first.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast39119.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionItem = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
			});
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}
	/**
	 * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis as
	 * an extra; callers pass one day, or 0 while track info is being restored. The answer comes
	 * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
	 * the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.action.LOAD", null,
					this, Podcast39119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", "Podcast39119_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Completion point of a track-info fetch. Its work is posted to uiHandler, which the
	 * constructor creates, so the dialogs are touched on that handler's thread whatever thread
	 * calls in. The task and pending item are cleared first so a later save does not record a
	 * finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					// Dialog 3 is the "getting track info" progress dialog
					Podcast39119.this.removeDialog(3);
					// The != test compares references, so only the very object returned by
					// TrackInfo.empty() counts as no info. With info, title "Ep 1" and notes
					// "Live" become "Ep 1", two line separators, then "Live".
					if (info != null && info != TrackInfo.empty()) {
						String sep = System.getProperty("line.separator");
						trackInfoTitle = info.getNotes();
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = item.title + sep + sep + trackInfoTitle;
						} else {
							trackInfoTitle = item.title;
						}
						// The server block has five lines: online or offline status, current and
						// total listeners, peak, maximum and bitrate, joined by the platform line
						// separator.
						String shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + sep;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + sep;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + sep;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = shoutcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are emptied, so onPrepareDialog hides those three
					// sections of dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 shows the track info
					showDialog(2);
					Podcast39119.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * One listener serves both buttons, so it must switch on which; back or an outside touch goes
	 * to the cancel listener instead, so callers can clear their pending request on every way of
	 * dismissing.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}
	
	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so
	 * onPrepareDialog then skips the live-stream fetch and shows empty info.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	/**
	 * First step of the sound-setting chain when the app may not yet change system settings. OK
	 * opens the system page for this package with request code 50; onActivityResult then rechecks
	 * and, if allowed, continues with applyWithPermission using the stored type and row. Cancel or
	 * dismissal drops the request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingPermissionType = type;
		pendingPermissionItem = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev453956.app1042916"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		});
	}

	/**
	 * Keeps the text in statusText so onSaveInstanceState can restore it. The view is looked up
	 * lazily because playTrack and onStop reset titleView to null; if the layout has no such view
	 * the text is only stored.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then persists its name under REPEAT_MODE
	 * with a synchronous commit. One Toast is created and reused, so quick repeated taps replace
	 * the message instead of queuing several. A null or empty msg changes the mode silently, as
	 * the options menu does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev453956.app1042916.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (msg != null && msg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(msg);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this playlist, which the service shares while it plays it. A message is
	 * shown in the same reused Toast as the repeat messages.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		// Unlike setRepeatMode, nothing goes to the service or preferences here; the toolbar
		// toggle and expandPlaylist read the mode back through getShuffleMode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Final step of the chain, run once permissions are in place. It needs mounted external
	 * storage, a playlist and a valid row; live streams are refused, and a ringtone, unlike
	 * notification or alarm sounds, also needs a phone type other than PHONE_TYPE_NONE. The work
	 * goes to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver; each refusal
	 * shows a long toast, most naming the sound type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (hasExternalStorage) {
			AudioItem selectedItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				if (selectedItem != null) {
					if (selectedItem.isLiveStream()) {
						String soundType = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundType), Toast.LENGTH_LONG).show();
					} else {
						if (type == RingtoneManager.TYPE_RINGTONE) {
							boolean canSetRingtone = true;
							TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
							// A null TelephonyManager leaves canSetRingtone true.
							if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								canSetRingtone = false;
							}
							if (!canSetRingtone) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,	Toast.LENGTH_LONG).show();
								return;
							}
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundType = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Marks the row current before anything else, so the playlist handed to the service already
	 * points at it. The item comes from the adapter, so a row the adapter cannot give is ignored,
	 * as is any call while the player service is not connected. A cached progress of 0 or more is
	 * sent as SEEK_TO so playback resumes there; a negative value is not sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.updateSession(true);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					int progress = audioCacheService.getProgress(track.uri);
					if (progress >= 0) {
						intent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO", progress);
					}
				}
				startService(intent);
				// Cleared so the next setStatusText looks the title view up again.
				titleView = null;
				// Binds with the same intent when no connection exists, so audioConnection runs
				// once it connects; audioBindRequested lets onStop unbind it.
				if (!audioServiceBound) {
					audioBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	/**
	 * On connect, reconciles this screen's playlist with the service's: an empty service list
	 * receives ours, while a service holding the same list wins and its object replaces ours in
	 * the field and the adapter, so both share one current index and playback state. Another list
	 * in the service is left alone. A cache pass then starts and any pending auto-play is served,
	 * a specific row taking precedence over row 0. The menu is invalidated so onPrepareOptionsMenu
	 * can show the current-track item.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceReference.get();
				audioServiceBound = true;
				if (playlist != null && audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
						audioService.updateSession(true);
					} else {
						if (playlist.isSamePlaylist(svcPlaylist)) {
							playlist = svcPlaylist;
							audioService.playerType = 2;
							audioService.updateSession(true);
							PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(svcPlaylist);
							}
						}
					}
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
				supportInvalidateOptionsMenu();
			}

			public void onServiceDisconnected(ComponentName className) {
				audioServiceBound = false;
			}
		};
	/**
	 * On connect, switches the cache service to the shared file and then merges this podcast's own
	 * file; onStart repeats the same two calls when the binding already exists. The player session
	 * is refreshed only when it is playing this playlist, the adapter gets the service as its
	 * cache status source, and a cache pass starts. On disconnect the adapter loses that source
	 * and the snapshot is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder)service;
				audioCacheService = (AudioCacheService)binder.serviceReference.get();
				audioCacheBound = true;
				audioCacheService.switchFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast39119_cache.dat");
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.updateSession(true);
				}
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheStatusProvider(audioCacheService);
				}
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				audioCacheBound = false;
				cacheSnapshot = null;
				PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setCacheStatusProvider(null);
				}
			}
		};
	/**
	 * Each run flips the elapsed-time view between visible and invisible; blinkVisible holds the
	 * state the next run applies, and nothing happens before the view has been found.
	 */
	private Blinker blinkTask = new Blinker(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only these three constants.
	 */
	private String getSoundTypeName(int type) {
		String soundType;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return soundType;
	}

	/**
	 * Copies the service position to the seek bar and time label, then reposts itself on the seek
	 * bar every second while the service is playing; once playback stops the chain ends until
	 * posted again. A position of -1 means none is known: the bar gets -1 and the label reads
	 * 0:00. Nothing runs without a service or a seek bar, and onStop nulls seekBar.
	 */
	private Runnable progressUpdater = new Runnable() {
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							if (currentTimeView == null) {
								currentTimeView = (TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null) {
								currentTimeView.setText(FormatUtils.formatMillis(position));
							}
						} else {
							seekBar.setProgress(position);
							if (currentTimeView == null) {
								currentTimeView = (TextView) findViewById(R.id.time_current);
							}
							if (currentTimeView != null) {
								currentTimeView.setText("0:00");
							}
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
			}
		};


	/**
	 * Builds a service PendingIntent that plays trackIndex of this podcast's playlist with player
	 * type 2. It also carries the playlist id, the manager's action prefix, an optional title and
	 * a second PendingIntent that sends the LOAD request for the saved playlist file. The inner
	 * one takes a fresh code from RequestCodes.next() while the outer one uses the caller's, since
	 * PendingIntents with matching intents and the same request code are the same token.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist,
										  int trackIndex, String title, int requestCode) {
		Intent playIntent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY",
			null, context, AudioService.class);
		playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_MANAGER_PREFIX", 
			Podcast39119_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TITLE", title);
		}
		Intent loadIntent = Podcast39119_PlaylistManager.createLoadIntent(context,
			"Podcast39119_playlist.json");
		PendingIntent loadPI = PendingIntent.getService(context, RequestCodes.next(), 
			loadIntent, 0);

		playIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_LOAD_INTENT", loadPI);
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Reacts to cache broadcasts: a status change redraws the list, deleting an episode of this
	 * playlist shows a toast, a LOADED event for either of the two cache files this screen uses
	 * starts a new pass and redraws, and an error with a message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int item = playlist.indexOfUri(fromUri);
					if (item != -1) {
						Toast.makeText(Podcast39119.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast39119_cache.dat"))) {
					cacheStatusTask = new CacheStatusTask();
					if (cacheStatusTask != null) {
						cacheStatusTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast39119.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Background pass that brings cache entries in line with the files on disk and with what the
	 * player is doing, returning true when any entry changed so onPostExecute redraws.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusTask() {
			// A new pass replaces the one before it, which stops at its next item.
			if (cacheStatusTask != null) {
				cacheStatusTask.cancel(true);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			// onStop and onDestroy clear the fields while this pass may still run, so it keeps its own.
			final AudioCacheService audioCacheService = Podcast39119.this.audioCacheService;
			final AudioService audioService = Podcast39119.this.audioService;

			// Without a playlist and a bound cache service nothing is checked and the pass reports
			// no change.
			if (playlist != null && audioCacheService != null) {
				boolean storageReady = StorageUtils.isAvailable();
				boolean downloadAllowed = StorageUtils.isDownloadAllowed();
				// With a player: besides the file checks, queued downloads are started, PLAYING or
				// STREAMING marks on tracks that are not current become STOPPED, and the current
				// track gets STREAMING, PLAYING or PAUSED from the player.
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentTrack = playingThisPlaylist ? audioService.getCurrentItem()
						: AudioItem.empty();
					int size = playlist.size();
					for (int t = 0; t < size && !isCancelled(); t++) {
						AudioItem item = playlist.getItem(t);
						if (item != null) {
							String uri = item.uri;
							boolean playingThisTrack = item.isSameTrack(currentTrack);
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								// An entry marked as cached loses that mark when storage is
								// unavailable or its file is gone; a DOWNLOADED entry not yet
								// marked is marked when the file exists, else reset to NONE.
								if (cacheItem.inCache) {
									boolean fileExists = storageReady && audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFullPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										audioCacheService.setInCache(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = storageReady && audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFullPath(cacheItem.fileName)).exists();
									if (fileExists) {
										audioCacheService.setInCache(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Downloads start here only when StorageUtils allows them, and
								// only for remote items that are not live streams.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isRemote() && !item.isLiveStream()) {
										audioCacheService.startDownload(item.uri, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									if (!playingThisPlaylist || !playingThisTrack) {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status is written on each pass while the player
							// plays or is paused; when it is neither, continue skips the write and
							// leaves changed as it was.
							if (playingThisPlaylist && playingThisTrack) {
								CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.NONE;
								if (audioService.isPlaying()) {
									newStatus = audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								} else if (audioService.isPaused()) {
									newStatus = CacheItem.CacheStatus.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player only the file checks run; each continue skips an item that
					// needed no change, so changed stays false for it.
					int size = playlist.size();
					for (int t = 0; t < size && !isCancelled(); t++) {
						AudioItem item = playlist.getItem(t);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.inCache) {
									boolean fileExists = storageReady && audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFullPath(cacheItem.fileName)).exists();
									if (!fileExists) {
										audioCacheService.setInCache(uri, false);
									} else {
										continue;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean fileExists = storageReady && audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(audioCacheService.getFullPath(cacheItem.fileName)).exists();
									if (fileExists) {
										audioCacheService.setInCache(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled pass does not redraw, because a newer pass or onStop has replaced it.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the player holds this playlist. State changes redraw
		 * the rows; a position update sets the bar's maximum from the service duration before the
		 * progress, so the value falls in the new range; an error message replaces the title text.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
					seekBar.setMax(audioService.getDuration());
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(FormatUtils.formatMillis(position));
					}
				}
			} else if ("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays. An
	 * expander with the playlist key, manual expand mode, current shuffle mode, repeat off and the
	 * episode class is placed in the manager's shared slot before the EXPAND request is sent, and
	 * SAVE_AFTER_EXPANDING asks for the file to be written too. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast39119_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Podcast39119/podcast_playlist_1042916_453956_39119";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName = "com.mivorio.dev453956.app1042916.Podcast39119_Episode";
		Podcast39119_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39119_track_files);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39119_track_titles);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39119_track_descriptions);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39119_track_types);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", "Podcast39119_playlist.json");
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track when the service plays the same list
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. When the service holds a list that is
		// neither our current object nor the same list as the new one, the method returns and the
		// service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				if (!svcPlaylist.isSameAs(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the item the service is
					// playing; otherwise that item is looked up in the new list, first as an item
					// and then by uri. If neither finds it the index is -1 and the new list's own
					// index stays as it was.
					int currentIndex = svcPlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.matches(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						currentIndex = -1;
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when the service held our current object, so
				// the new list reports the same state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles the manager's answers. LOADED and EXPANDED both adopt the manager's current playlist
	 * with repeat off and the existing shuffle mode, give it to the service and refresh the list;
	 * only LOADED saves it again, as expansion already asked for a save. NOT_LOADED falls back to
	 * expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it compares the service with the
				// previous list; a service with no list also counts.
				boolean playingThisList = false;

				if (audioService != null && (audioService.getPlaylist() == null
										   || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThisList = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// getShuffleMode still reads the old playlist here, so the shuffle choice carries
				// over to the new one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Podcast39119_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					updateList();
					savePlaylist();
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingThisList = false;
				if (audioService != null && (audioService.getPlaylist() == null
											  || audioService.getPlaylist().isSamePlaylist(playlist))) {
					playingThisList = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Podcast39119_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					updateList();
					if (playingThisList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringStatus = intent.getStringExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.STATUS");
				if (stringStatus != null) {
					// valueOf throws IllegalArgumentException for a name that is no PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev453956.app1042916.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Creates the adapter on first use, with this activity as context, click listener and
	 * context-menu listener; later calls only swap in the playlist and, when bound, the cache
	 * source. The list scrolls to the row saved by saveListState. A pending auto-play runs only
	 * when the player is ready, or paused on another list, so a paused episode of this list is not
	 * restarted; in every case the request is consumed.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
		if (recyclerViewAdapter == null) {
			recyclerViewAdapter = new PodcastListAdapter(Podcast39119.this, Podcast39119.this, Podcast39119.this,
						playlist, audioCacheService, R.layout.podcast_list_row_podcast39119);
			recyclerView.setAdapter(recyclerViewAdapter);
		} else {
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerViewAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheStatusProvider(audioCacheService);
				}
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;

			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Takes the mode from the playlist if there is one, else from the player service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, plus the playback state name and current index when a
	 * playlist exists, in the activity's private preferences; onPause and the refresh action call
	 * it.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition gives NO_POSITION when no row is fully
			// visible; 0 is stored in that case.
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			// This is the same file updateList reads with getPreferences(MODE_PRIVATE).
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", listIndex);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	/**
	 * True only when the service is connected and holds the same list as this screen; handlers use
	 * it to choose between commanding the service and acting on the playlist directly.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Below API 23 there is no runtime grant for changing system settings, so it counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Replaces the refresh item with a progress view when the item exists and clears the flag;
	 * without the item the flag stays true, so onCreateOptionsMenu starts the animation once the
	 * menu is built.
	 */
	private void startRefreshAnimation() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshInProgress = false;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshInProgress = false;
	}

	/**
	 * Places the current playlist in the manager's shared slot and asks it to save to the playlist
	 * file; the PLAYLIST_SAVED answer needs no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.action.SAVE",
			null, this, Podcast39119_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", "Podcast39119_playlist.json");
		Podcast39119_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 marks "none" for the pending permission, display rotation, auto-play row and
	 * adId; onCreate replaces a -1 adId.
	 */
	public Podcast39119() {
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
		streamMode = PlayMode.STREAM;
		toast = null;
		cachedPosition = cachedDuration = -536870913;
		audioServiceBound = false;
		audioBindRequested = false;
		ringtoneEnabled = false;
		notificationSoundEnabled = false;
		alarmSoundEnabled = false;
		shareEnabled = true;
		shareMenuVisible = true;
		blinkVisible = false;
		uiHandler = new Handler();
		displayRotation = -1;
		autoPlayTrack = -1;
		adId = -1;
	}
	@Override 
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A tap opens the episode screen for that row, reusing an existing one through CLEAR_TOP, and
	 * puts the playlist in the manager's slot so that screen sees the same list. The launch is
	 * routed through AdLoader; negative rows are ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast39119_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast39119_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.launch(this, new ActivityStarter(this, intent));
	}

	/**
	 * Request 50 comes back from the system settings page. If writing settings is now allowed and
	 * a request is pending, the chain moves on to the storage-permission step; otherwise the
	 * pending request is dropped. Every code, 50 included, is also passed to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
					applyWithPermission(pendingPermissionType, pendingPermissionItem);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Each context item carries the row as its item id and the action as its group id, as added in
	 * onCreateContextMenu. Sound actions need both the write-settings and the storage permission;
	 * downloads, streaming and playback commands go to the bound services, or as started intents
	 * when the cache service is not bound. A case that breaks out without acting still returns
	 * true at the end; only an unknown group or an id of -1 reaches super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// Sound actions run only when the matching flag is set; the constructor clears
					// all three.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applyWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				case 2:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							applyWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				case 3:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							applyWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent sendIntent = null;

						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String msg = buildNowPlayingText(selectedItem);
								if (msg.length() == 0) {
									msg = getString(R.string.listening_to, AdIdProvider.getName(this, adId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
							return true;
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(index);
						// Only remote episodes that are not live streams can be downloaded. The
						// play PendingIntent goes to the cache service with the autoplay flag;
						// without a binding the same request is sent as a started DOWNLOAD intent
						// with AUTOPLAY extras.
						if (pendingItem != null && pendingItem.isRemote() && !pendingItem.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent playIntent = 
								createPlayIntent(this, playlist, index, pendingItem.title, requestCode);
							if (playIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownloadWithAutoplay(pendingItem.uri, false,
										true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", pendingItem.uri);
									downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT",
										playIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(index);
						if (pendingItem != null && pendingItem.isRemote() && !pendingItem.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(pendingItem.uri, false);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", pendingItem.uri);
								downloadIntent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem pendingItem = playlist.getItem(index);
						if (pendingItem != null) {
							audioCacheService.cancelDownload(pendingItem.uri);
							return true;
						}
					}
					break;
				// Stream and Play both start the row through playTrack, which resumes from any
				// saved progress.
				case 14:
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only on the row that is current in the list the
						// service is playing; other rows break out without a command.
						boolean approved = samePlaylist && playlist.isCurrentIndex(index);
						if (approved) {
							audioService.playerType = 2;
							audioService.updateSession(true);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean approved = samePlaylist && playlist.isCurrentIndex(index);
						if (approved) {
							audioService.playerType = 2;
							audioService.updateSession(true);
							Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Rewinding the current track seeks the player to 0 and clears its saved
						// progress; for any other row only the saved progress is cleared, which
						// needs the cache service. The list is redrawn so the progress display
						// updates.
						boolean playThis = samePlaylist && playlist.isCurrentIndex(index);
						boolean updateList = false;

						if (playThis) {
							audioService.playerType = 2;
							audioService.updateSession(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							updateList = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								updateList = true;
							}
						}
						if (updateList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(index);
						// Delete goes to the bound cache service, or as a started DELETE intent
						// when none is bound; the service's DELETED broadcast then shows the
						// toast.
						if (pendingItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(pendingItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI", pendingItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				case 6:
					// Stores the row for dialog 3; the fetch itself starts in onPrepareDialog when
					// that dialog is shown.
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(index);
						if (pendingItem != null) {
							boolean stream = pendingItem.isLiveStream();
							pendingTrackInfoItem = pendingItem;
							showDialog(3);
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the list, restores track-info and refresh state from a saved bundle, then obtains
	 * the playlist. If the manager is idle, an expandable playlist is loaded asynchronously and
	 * any other is built straight from resources and shown; if it is busy, its answer will arrive
	 * by broadcast and the refresh animation resumes when it is expanding. The content ad is
	 * loaded and the display rotation recorded.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast39119_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// adId starts at -1 from the constructor, so each new instance fetches it here.
		if (adId == -1) {
			adId = AdIdProvider.getAdId(this);
		}
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, which makes the playlist load
			// below use a max age of 0.
			if (pendingTrackInfoItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if (!Podcast39119_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.canExpand(this,
									  R.array.Podcast39119_track_types, R.array.Podcast39119_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is one day, or 0 when a track-info fetch or dialog is being restored.
				loadPlaylist(haveTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Podcast39119/podcast_playlist_1042916_453956_39119";
				expander = expander.withResources(this, R.array.Podcast39119_track_files, R.array.Podcast39119_track_titles,
					R.array.Podcast39119_track_descriptions, R.array.Podcast39119_track_types);
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName = "com.mivorio.dev453956.app1042916.Podcast39119_Episode";
				playlist = expander.build();
				updateList();
			}
		} else {
			// With a saved bundle the expandable flag was restored above, so it is recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.canExpand(this,
										R.array.Podcast39119_track_types, R.array.Podcast39119_track_files);
			}
			if (Podcast39119_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout, AdPlacement.Placement.CONTENT);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	/**
	 * Builds the two managed dialogs. Dialog 2 inflates the track-info layout and keeps it in
	 * trackInfoView for onPrepareDialog and for saving its scroll offset; OK and cancel clear
	 * showingTrackInfo so it is not reopened after recreation. Dialog 3 is an indeterminate
	 * progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
					LayoutInflater factory = LayoutInflater.from(this);
					trackInfoView = factory.inflate(R.layout.audio_track_info, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder = builder.setCancelable(true);
					builder = builder.setView(trackInfoView);
					DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Podcast39119.this.showingTrackInfo = false;
							}
						};
					builder = builder.setPositiveButton(android.R.string.ok, btnListener);
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Podcast39119.this.showingTrackInfo = false;
							}
						};
					builder = builder.setOnCancelListener(cancelListener);
					dialog = builder.create();
					break;
				}
			case 3: {
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
																@Override
																public void onCancel(DialogInterface dialog) {
																	// Cancelling stops the running fetch and removes the
																	// dialog, so the next showDialog(3) creates it anew;
																	// with no task running, the cancel only closes it.
																	if (trackInfoTask != null) {
																		trackInfoTask.cancel(true);
																		trackInfoTask = null;
																		pendingTrackInfoItem = null;
																		removeDialog(3);
																	}
																}
															};
					progressDialog.setOnCancelListener(cancelListener);
					return progressDialog;
				}
			default:
				return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }	
	@Override
	protected boolean isDetailActivity() { return false; }	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast39119_activity_title);
	}
	/**
	 * The share item is pinned to the action bar with its icon, or removed when sharing is hidden.
	 * The refresh item is kept only when needRefreshAction is set, and a refresh that began before
	 * this menu existed starts animating now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	/**
	 * Handles the screen's own items and hands anything else, including mode items while there is
	 * no playlist, to super, returning super's answer.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.preferences: {
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					break;
				}
			case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
			// Opens the episode screen for the current row only when the service is playing this
			// list and a row is current; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
					boolean showLink = false;
					if (playlist != null && audioService != null) {
						boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						int index = playlist.getCurrentIndex();
						if (playingThisPlaylist && index != -1) {
							showLink = true;
							Intent intent = new Intent(this, Podcast39119_Episode.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("TRACK_INDEX", index);
							Podcast39119_PlaylistManager.setCurrentPlaylist(playlist);
							startActivity(intent);
						}
					}
					if (!showLink) {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					break;
				}
			case R.id.refresh: {
					// The scroll row is saved before expanding because the rebuilt list goes
					// through updateList, which scrolls back to it.
					saveListState();
					expandPlaylist();
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
			// Share text prefers what an active service reports: title "Ep 1" and item uri U give
			// listening_to applied to "Ep 1", a space, then U, and the title is skipped when it
			// equals the no_track string. Without an active service the playlist's current item is
			// used, and an empty result falls back to AdIdProvider.getName for adId.
			case R.id.share: {
					String msg = "";
					if (audioService != null && audioService.isActive()) {
						String nowPlaying = audioService.getNowPlayingTitle();
						if (nowPlaying != null && nowPlaying.length() > 0
								&& !nowPlaying.equals(getString(R.string.no_track))) {
							msg = getString(R.string.listening_to, nowPlaying);
						}
						AudioItem playItem = audioService.getCurrentItem();
						if (playItem != null) {
							if (msg.length() > 0) {
								msg += " ";
							}
							msg += playItem.uri;
						}
					} else if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = buildNowPlayingText(playlist.getCurrentItem());
					}
					if (msg.length() == 0) {
						msg = getString(R.string.listening_to, AdIdProvider.getName(this, adId));
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					startActivity(sendIntent);
					break;
				}
			// Like the repeat items below, these need a playlist. Without one, the item goes to super.
			case R.id.shuffle_mode_on: {
					if (playlist != null) {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(mode, null);
					} else {
						handled = false;
					}
					break;
				}
			case R.id.shuffle_mode_off: {
					if (playlist != null) {
						Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(mode, null);
					} else {
						handled = false;
					}
					break;
				}
			case R.id.repeat_mode_off: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
						setRepeatMode(mode, null);
					} else {
						handled = false;
					}
					break;
				}
			case R.id.repeat_mode_single: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(mode, null);
					} else {
						handled = false;
					}
					break;
				}
			case R.id.repeat_mode_all: {
					if (playlist != null) {
						Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(mode, null);
					} else {
						handled = false;
					}
					break;
				}
			default: {
					handled = false;
					break;
				}
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Saves the scroll row each time the screen leaves the foreground and clears
	 * configurationRetained, which onRetainCustomNonConfigurationInstance sets again during a
	 * configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		configurationRetained = false;
	}
	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it copies the stored track-info
	 * fields into the layout, hiding the heading, rule and text of each field that is null or
	 * empty; for dialog 3 it starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
					if (showingTrackInfo && trackInfoView != null) {
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleText != null) {
							titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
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
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after layout, when the restored
								// trackInfoScrollY can be reached.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) { 
									scrollView.post(new Runnable() { 
											public void run() { 
												scrollView.scrollTo(0, trackInfoScrollY);  
											} 
										});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
			case 3: {
					final AudioItem item = pendingTrackInfoItem;
					if (item != null) {
						// A live stream is fetched only when its uri differs from lastBadHtml; for
						// the same uri empty info is shown at once, leaving only title and
						// description.
						if (item.isLiveStream()) {
							if (isNewBadHtml(item.uri)) {
								pendingTrackInfoItem = item;
								Fetcher quickFetch = new Fetcher(new Podcast39119_FetcherCallback(this, item));
								trackInfoTask = quickFetch;
								quickFetch.execute(item.uri);
							} else {
								showTrackInfo(item, TrackInfo.empty());
							}
						} else {
							pendingTrackInfoItem = item;
							InfoCallback listener = new Podcast39119_TrackInfoCallback(this, item);
							// Packaged assets are opened as a file descriptor, prefixed with the
							// playlist's audio folder when it has one: folder "audio" and uri
							// "ep1.mp3" open "audio/ep1.mp3". An IOException clears the fetch
							// state and posts an error runnable. Any other item is read from its
							// uri by StreamInfoTask.
							if (item.isAsset()) {
								AssetInfoTask task = new AssetInfoTask(listener);
								trackInfoTask = task;
								try {
									String path = item.uri;
									String audioFolder = playlist.audioFolder;
									if (audioFolder != null && !"".equals(audioFolder)) {
										path = audioFolder + "/" + path;
									}
									AssetFileDescriptor afd = getAssets().openFd(path);
									task.execute(afd);
								} catch (IOException ex) {
									ex.printStackTrace();
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (uiHandler != null) {
										uiHandler.post(new Podcast39119_AssetErrorRunnable(this, item));
									}
								}
							} else {
								StreamInfoTask task = new StreamInfoTask(listener);
								trackInfoTask = task;
								task.execute(item.uri);
							}
						}
					} else if (uiHandler != null) {
						uiHandler.post(new Podcast39119_NoTrackRunnable(this));
					}
					break;
				}
		}
	}
	/**
	 * The current-track item is visible only when the service is playing this list and it has a
	 * current row.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean showIt = false;
			if (playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (playingThisPlaylist && index != -1) {
					showIt = true;
				}
			}
			item.setVisible(showIt);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by applyWithPermission; a grant sets the
	 * pending row as that sound. The pending request is cleared afterwards whatever the outcome,
	 * including for codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}
	/**
	 * Only for expandable playlists: the manager's last status decides whether to expand again
	 * (EXPANDED) or reload the saved file with a one-day max age (SAVED); other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			boolean load = false;
			PlaylistStatus status = Podcast39119_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				load = true;
			}
			if (load) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores. The scroll offset is read from the live dialog view only while
	 * the dialog is showing; otherwise the key is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the player service with a START intent, which binds without starting it, and both
	 * starts and binds the cache service so it keeps running after unbinding; if the cache binding
	 * already exists the two cache files are reloaded instead. Each receiver is registered with
	 * the local broadcast manager only when its field is null, which onStop restores, so each is
	 * registered once per start.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (!audioServiceBound && !audioBindRequested) {
			audioBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev453956.app1042916.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheBindRequested) {
			audioCacheBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev453956.app1042916.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast39119_cache.dat");
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev453956.app1042916.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev453956.app1042916.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
	 * the cache pass, unbinds both services when bound or requested, saves cache data, unregisters
	 * all receivers and drops views cached from the layout. audioService itself stays set until
	 * onDestroy.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast39119_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound || audioBindRequested) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioBindRequested = false;
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheStatusProvider(null);
		}
		// Runs before the cache binding is released, while audioCacheService still points at the
		// service.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheBindRequested) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
	/**
	 * -1 means no colour was found, so the previous swatch is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarSwatch = swatchColor;
		}
	}
	/**
	 * Cancels any running track-info fetch and drops the pending item and the player reference
	 * before the base class tears down.
	 */
	@Override 
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override 
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdPlacement.Placement.CONTENT);
	}

	/**
	 * Transport buttons: play sends the playlist's current row, or 0 without a playlist; pause and
	 * stop go straight to the service; previous and next go to the service only while it plays
	 * this list, otherwise they move the playlist's own cursor and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						Podcast39119.this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 2);
					startService(intent);
					String event = getAnalyticsEventName();
					String category = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Podcast39119.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						Podcast39119.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						Podcast39119.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast39119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						Podcast39119.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Podcast39119.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				String msg;
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and is turned off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(newMode, msg);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(newMode, msg);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a mode outside these
				// leaves msg null, so nothing changes. Without a playlist the cycle starts from
				// OFF.
				Playlist.RepeatMode newMode, currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String msg = null;
				switch (currentMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						break;
					default:
						newMode = currentMode;
						break;
				}
				if (msg != null) {
					setRepeatMode(newMode, msg);
				}
			}
		}
	}
 
	/**
	 * Builds the per-row menu, adding each entry with the action as group id and the row as item
	 * id for onContextItemSelected. Rows that are remote, not local files and not yet available
	 * offline get download, cancel, stream and player controls; other rows get play, pause, stop
	 * and rewind, plus delete when the file is available. Without the cache service only share can
	 * be added.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int item) {
		if (playlist != null) {
			if (playlist.isValidIndex(item)) {
				AudioItem audioItem = playlist.getItem(item);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioCacheService != null) {
					if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
							&& !audioCacheService.isAvailable(audioItem.uri)) {
						if (Podcast39119.downloadEnabled) {
							boolean canDownload = false;
							String uri = audioItem.uri;
							CacheItem.CacheStatus status;
							// Download is offered unless the uri is already queued, downloading,
							// downloaded or playing; download-and-play is also withheld while it
							// streams.
							if (audioCacheService != null
									&& ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.QUEUED
										&& status != CacheItem.CacheStatus.DOWNLOADING
										&& status != CacheItem.CacheStatus.DOWNLOADED
										&& status != CacheItem.CacheStatus.PLAYING)) {
								canDownload = true;
							}
							if (canDownload) {
								if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(11, item, 0, R.string.audio_context_menu_download_and_play);
								}
								menu.add(12, item, 0, R.string.audio_context_menu_download);
							}
						}
						boolean isDownloading = false;
						String uri = audioItem.uri;
						if (audioCacheService != null
								&& audioCacheService.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADING) {
							isDownloading = true;
						}
						if (isDownloading) {
							menu.add(13, item, 0, R.string.audio_context_menu_cancel_download);
						}
						boolean canStream = false;
						uri = audioItem.uri;
						CacheItem.CacheStatus status;
						if (audioCacheService != null
								&& ((status = audioCacheService.getStatus(uri)) != CacheItem.CacheStatus.STREAMING
										&& status != CacheItem.CacheStatus.DOWNLOADING
										&& status != CacheItem.CacheStatus.DOWNLOADED
										&& status != CacheItem.CacheStatus.PLAYING)) {
							canStream = true;
						}
						if (canStream) {
							menu.add(14, item, 0, R.string.audio_context_menu_stream);
						}
						boolean playingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(item);
						if (playingThisTrack && audioService.isPlaying()) {
							menu.add(16, item, 0, R.string.audio_context_menu_pause);
						}
						// Stop needs the row playing or paused; rewind needs a player position
						// past 0 there, or, for other rows, any saved progress.
						if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, item, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, item, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, item, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						boolean playingThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean playingThisTrack = playingThisPlaylist && playlist.isCurrentIndex(item);
						// Here the state comes from the playlist's playbackState, which
						// attachPlaylistToService copies from the service, rather than from asking
						// the service.
						AudioService.PlaybackState playbackState = playlist.playbackState;
						boolean isPlaying = playingThisTrack && playbackState == AudioService.PlaybackState.Playing;
						if (!isPlaying) {
							menu.add(15, item, 0, R.string.audio_context_menu_play);
						}
						if (playingThisTrack) {
							if (playbackState == AudioService.PlaybackState.Playing
									|| playbackState == AudioService.PlaybackState.Preparing) {
								menu.add(16, item, 0, R.string.audio_context_menu_pause);
							}

							if (playbackState != AudioService.PlaybackState.Stopped) {
								menu.add(17, item, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, item, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(audioItem.uri) > 0) {
							menu.add(18, item, 0, R.string.audio_context_menu_rewind);
						}
						if (audioItem != null && audioCacheService.isAvailable(audioItem.uri)) {
							menu.add(19, item, 0, R.string.audio_context_menu_delete);
						}
					}
				}
				if (Podcast39119.this.shareEnabled) {
					menu.add(4, item, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
}
