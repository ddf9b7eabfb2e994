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

/**
 * The activity is itself the click listener for the transport buttons and implements both listener
 * interfaces of PodcastListAdapter, which is why updateList hands `this` to the adapter for
 * several constructor arguments.
 */
public class Podcast39117 extends MivorioActivity
                         implements View.OnClickListener, PodcastListAdapter.ItemClickListener,
                         PodcastListAdapter.ContextMenuListener {
    // Context menu group ids
    private static final int GROUP_ID_SET_AS_RINGTONE = 1;
    /**
     * Each context menu entry is added with one of these as its group id and the row's track index
     * as its item id, and onContextItemSelected switches on the group to choose the action. The
     * three system-sound groups reach setSoundWithPermission as type codes 1, 2 and 3.
     */
    private static final int GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_AS_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_STREAM = 14;
    private static final int GROUP_ID_PLAY = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_DELETE_CACHED_FILE = 19;

    /**
     * The system write-settings screen reports back to onActivityResult under this code. It is
     * kept apart from the codes 1 to 3 that the runtime storage permission request uses.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so it is shared by every instance of this activity. onCreateContextMenu offers the
     * download entries only while it is true.
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Created once in the static initializer below and shared by all instances; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper;
    static {
        activityHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Binding is
     * asynchronous, so every user checks it for null, and a null value makes playback actions do
     * nothing rather than queue.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache connection arrives and cleared in onStop right after unbinding. Menu
     * building and the context actions fall back to intents or skip entries while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * At most one sync is meant to run: the CacheSyncTask constructor cancels the task held here
     * before the new one is stored, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Vertical scroll offset of the track-info text. It is saved with the instance state, restored
     * in onCreate and applied to the dialog's ScrollView in onPrepareDialog, and showTrackInfo
     * resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * True when the playlist comes from the manager's load and expand path instead of fixed
     * resources. It decides whether onRestart reloads, whether onStop saves and, through onCreate,
     * whether the refresh action is offered.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed; showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means a spinner was requested while no menu item existed to carry it. onCreateOptionsMenu
     * applies it once the item exists, and it is saved as StartProgressWhenActionReady so it
     * survives recreation.
     */
    private boolean refreshProgressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * found to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * The item whose info the track-info dialog is fetching. It is parcelled into the saved state
     * so a recreated activity still knows which item it was, and it is cleared when a result
     * arrives, the progress dialog is cancelled or an asset cannot be opened.
     */
    AudioItem pendingTrackInfoItem;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept so onSaveInstanceState can store it and onCreate can
     * put it back on the title view.
     */
    private String statusText;

    /**
     * -1 means not fetched yet. The share paths pass this id to AdIdProvider.getName to build
     * fallback text when no track text is available.
     */
    int adId = -1;
    /**
     * -1 in both fields means no system-sound request is in flight. They are set before any
     * permission dialog or settings screen is shown, read when the answer returns, and reset to -1
     * on every way out, including cancel and denial.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayMode playerType = PlayMode.STREAM;
    
    /**
     * One Toast is created lazily and reused by setRepeatMode and setShuffleMode, so quick
     * repeated taps update the text on that toast instead of creating a new one each time.
     */
    private Toast toast = null;

    /**
     * The fields from here down hold the contents of track-info dialog 2. showTrackInfo fills
     * them, onPrepareDialog copies them into the views and onSaveInstanceState writes them out, so
     * the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog(2) and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; it stays null until that dialog has been
     * created.
     */
    private View trackInfoView;

    private int tintMaskPrimary = -536870913;
    private int tintMaskSecondary = -536870913;
    /**
     * audioBound is true only between onServiceConnected and unbind or disconnect, while
     * audioBindRequested is true from the bindService call onward. onStart binds only when both
     * are false, so a connection still in progress is not bound twice, and onStop unbinds whenever
     * a bind was requested, even if it never connected.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Same pairing as the audio flags, for the cache service connection.
     */
    private boolean audioCacheBindRequested;
    private boolean audioCacheBound;
    private CacheStatusProvider cacheSnapshot;

    /**
     * onContextItemSelected checks these flags before a ringtone, notification or alarm request
     * goes any further; while a flag is false that menu choice does nothing.
     */
    private boolean ringtonePermissionGranted = false;
    private boolean notificationPermissionGranted = false;
    private boolean alarmPermissionGranted = false;
    /**
     * shareEnabled gates both the Share context entry and its handler, while shareMenuVisible
     * decides whether the options-menu share item is kept or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private boolean blinkVisible = false;

    /**
     * Created while the activity object is constructed on the main thread, so it posts to the main
     * looper; showTrackInfo and the asset error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1 for none. updateList
     * and audioConnection each try it once when both a playlist and the service are present and
     * then reset it to -1, so it is consumed by whichever of them gets there first.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the PendingIntent the cache service is given for download-and-play: when fired it
     * starts AudioService with the PLAY action, the track index, the playlist id, the manager's
     * action prefix, the title and a nested PendingIntent that loads Podcast39117_playlist.json
     * through the playlist manager.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        // Create a new Intent that will start our service
        Intent svcIntent = new Intent("com.mivorio.dev453956.app1042916.audio.action.PLAY", null,
                context, AudioService.class);
        svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX", index);
        int playerType = 2;
        svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", playerType);
        // A null playlist only leaves out the playlist id; the intent is still built.
        if (playlist != null) {
            svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_ID",
                    playlist.id);
        }
        svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39117_PlaylistManager.getActionPrefix());
        // Null and empty titles are both left out, so the receiver of the intent never sees an
        // empty TITLE extra.
        if (title != null && !title.isEmpty()) {
            svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TITLE", title);
        }
        Intent loadIntent = Podcast39117_PlaylistManager.createLoadIntent(context,
                "Podcast39117_playlist.json");
        // The nested load intent gets its own fresh code from RequestCodes.next(). PendingIntents
        // whose intents match and whose request codes are equal are treated as one by the system,
        // and with flags 0 an existing one keeps its old extras, so separate codes keep each one
        // distinct.
        PendingIntent loadPIntent = PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0);
        svcIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYLIST_LOAD_INTENT",
                loadPIntent);
        // The caller supplies requestCode; onContextItemSelected takes a new one from
        // RequestCodes.next() for each download so earlier play intents are not reused with stale
        // extras.
        return PendingIntent.getService(context, requestCode, svcIntent, 0);
    }

    /**
     * Builds the listening_to share text from an item. With a title it appends the first present
     * parts of artist, album and formatted pubDate in parentheses and then the uri; with no title
     * it uses the uri alone, and a null item gives an empty argument. Example: title "Intro",
     * artist "Sam", album "Show", no pubDate and uri "a.mp3" give "Intro (Sam, Show) a.mp3" inside
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            // An empty or missing title falls back to the bare uri and skips the artist, album and
            // date parts entirely.
            if (item.title == null || item.title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The order of the checks decides the separators: the first part present gets no
                // leading comma and each later part gets ", ". Example: album "Show" plus a date
                // with no artist gives "(Show, <date>)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            Date date = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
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
                // The space separates the parenthesised details, or the title alone, from the uri
                // that follows.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        }
        // Whatever was built is passed as the format argument of R.string.listening_to; the
        // returned text is that formatted resource string, not the bare title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores type and index first, because a permission request answers asynchronously and
     * onRequestPermissionsResult needs them to finish. Without storage write permission it asks
     * for it, using the type as the request code so the answer maps back to 1 ringtone, 2
     * notification or 3 alarm, and returns; with permission it calls setSystemSound at once and
     * clears the pending state.
     */
    private void setSoundWithPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingRequestIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the platform reports that a rationale should be shown, the explanation dialog
            // comes first and only its OK button triggers the request; otherwise the request is
            // made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends the request and keeps the pending state for the result; Cancel,
                        // or any other button, abandons the request by resetting both fields to
                        // -1.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast39117.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:  // intentional drop through
                        default:
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                    }
                });
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(Podcast39117.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
            }
            return;
        }
        // Type codes 1, 2 and 3 map to the three RingtoneManager types; any other code sets
        // nothing but still clears the pending state below.
        switch (type) {
        case 1:
            setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setSystemSound(index, RingtoneManager.TYPE_ALARM);
            break;
        }
        // Clearing here keeps a later permission result or settings return from replaying a
        // request that has already been carried out.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the allowed age
     * in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, and the not-loaded case falls through to reloadPlaylist.
     * onCreate passes one day, or 0 when track-info state is being restored, and onRestart passes
     * one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.LOAD"
                        , null, this, Podcast39117_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME",
                "Podcast39117_playlist.json");
        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Takes the result of a track-info fetch. The task and pending item are cleared at once, so
     * the progress dialog's cancel listener no longer finds a task to cancel, and all view work is
     * posted to the main-thread handler, so this may be called from a background callback.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            // Inside the runnable, progress dialog 3 is removed first, then the dialog fields are
            // filled and dialog 2 is shown; onPrepareDialog(2) copies the fields into the views.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line5;
                    // A null info, or the exact TrackInfo.empty() instance (compared by
                    // reference), means there is no stream metadata: the title is the item title
                    // alone and the metadata block is empty, so onPrepareDialog hides that
                    // section.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        line5 = "";
                    } else {
                        // With metadata, non-empty notes are appended to the title after a blank
                        // line, using the platform line separator.
                        String delim = System.getProperty("line.separator");
                        String notes = info.getNotes();
                        if (notes.length() > 0) {
                            trackInfoTitle = item.title + delim + delim + info.getNotes();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String line1 = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String line2 = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners);
                        String line3 = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String line4 = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        line5 = getString(R.string.metadata_bitrate, info.bitrate);
                        // line5 first holds the bitrate line and is then replaced by the whole
                        // five-line block: online or offline status, current and total listeners,
                        // peak, maximum and bitrate.
                        line5 = line1 + delim + line2 + delim + line3
                                + delim + line4 + delim + line5;
                    }
                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // rows for results built by this method.
                    trackInfoShoutcast = line5;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog(2) fills the
                    // view, and so a recreated activity knows to show the dialog again.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the two-button permission dialog. OK and Cancel share one click listener, which tells
     * them apart by the `which` argument, while Back or a tap outside goes to the separate cancel
     * listener.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClick);
        builder.setNegativeButton(android.R.string.cancel, onClick);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    /**
     * Volatile because it may be read off the main thread. It is saved and restored under the key
     * LastBad7Html, and isNewBadHtml compares a uri against it: a live stream whose uri equals it
     * skips the metadata fetch in onPrepareDialog(3) and shows an empty result instead.
     */
    volatile String lastBadHtml;
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False while the cache service is unbound or the path is empty; otherwise the path is
     * resolved through the service's getFullPath and checked on disk. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean cachedFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFullPath(path)).exists();
    }

    /**
     * The view lookup is cached; playTrack and onStop drop the cached view, so the next call looks
     * it up again. A layout without track_title only records the text in statusText.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Explains the need, then on OK opens the system screen where the user lets this package
     * change system settings. The answer comes back through onActivityResult with
     * WRITE_SETTINGS_REQUEST_CODE, which replays the stored request through
     * setSoundWithPermission; Cancel or dismissal clears the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingRequestCode = type;
        this.pendingRequestIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // The package: data uri makes the settings screen open on this application's
                    // own entry.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev453956.app1042916"));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:  // intentional drop through
                default:
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    /**
     * Applies the mode in three places so they agree: the bound service, the local playlist object
     * and the REPEAT_MODE preference, stored by enum name with commit(), which writes
     * synchronously. A null or empty msg, as the options-menu items pass, changes the mode without
     * a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // This preference file name is not the activity's own getPreferences file, so
        // savePosition's list index and this setting live apart.
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev453956.app1042916.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Only the toast display depends on msg; the mode has already been applied above either
        // way.
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(msg);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist, which the service shares while it plays it. A message is
     * shown in the same reused Toast as the repeat messages.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        // Unlike setRepeatMode, nothing is written to preferences and nothing is sent to the
        // service here.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /**
     * Moves the playlist cursor, then, if the row exists in the adapter and the service is bound,
     * hands the playlist to the service and starts it with a PLAY intent for that index, binding
     * if not yet bound. With no service bound it only moves the cursor, so automatic playback
     * relies on audioConnection calling this again once connected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // Assumes recyclerView exists; before updateList has set an adapter there is no item, and
        // nothing is played.
        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.playerType = 2;
                this.audioService.updateSession(true);
                // The action and target class are taken from the bound service instance, so the
                // intent reaches the same service that was just given the playlist.
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX",
                        trackIndex);
                // Saved resume positions live in the cache service. Example: stored progress 90000
                // adds SEEK_TO 90000, stored progress 0 adds SEEK_TO 0, and a negative value such
                // as -1 adds no extra.
                AudioCacheService acs = this.audioCacheService;
                if (acs != null) {
                    int position = acs.getProgress(item.uri);
                    if (position >= 0) {
                        startIntent.putExtra("com.mivorio.dev453956.app1042916.extra.SEEK_TO",
                                position);
                    }
                }
                startService(startIntent);
                this.trackTitleView = null;
                // The start intent doubles as the bind intent; audioBindRequested is set first so
                // onStart does not request a second bind.
                if (!audioBound) {
                    this.audioBindRequested = true;
                    bindService(startIntent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the item is not a live stream, then hands the item, the playlist's audio
     * folder and the RingtoneManager type to SetRingtoneService. Each failed check shows its own
     * toast instead.
     */
    private void setSystemSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // Make sure we can write
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An invalid index is treated the same as a missing item and ends in the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                        if (item != null) {
                            boolean isLive = item.isLiveStream();
                            if (isLive) {
                                String message = getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type));
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            } else {
                                boolean isPhone = true;
                                TelephonyManager telephonyManager = (TelephonyManager)
                                        getSystemService(Context.TELEPHONY_SERVICE);
                                // With no TelephonyManager, isPhone stays true and the
                                // ringtone is attempted.
                                if (telephonyManager != null) {
                                    isPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                                }

                                // A ringtone is refused only on a device without a phone radio;
                                // notification and alarm sounds are allowed on any device.
                                if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
                                    Intent intent = new Intent(this, SetRingtoneService.class);
                                    intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.AUDIO_ITEM", item);
                                    intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                                    intent.putExtra("com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_TYPE", type);
                                    startService(intent);
                                    return;
                                } else {
                                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            return;
                        }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Only the three types
     * are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Lowercases the constant, so the result is podcast_event.
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander
     * first builds a playlist with this key, manual expansion, the current shuffle mode, repeat
     * off and the episode item class, and publishes it through the static setCurrentPlaylist
     * before the EXPAND request is sent. PlaylistManagerReceiver hides the spinner on
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.EXPAND"
                , null, getApplicationContext(), Podcast39117_PlaylistManager.class);

        // getShuffleMode is read while the old playlist is still in place, so the user's shuffle
        // choice carries over into the rebuilt playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Podcast39117/podcast_playlist_1042916_453956_39117";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.mivorio.dev453956.app1042916.Podcast39117_Episode";
        Playlist playlist = expander.build();
        Podcast39117_PlaylistManager.setCurrentPlaylist(playlist);

        // The four resource arrays, files, titles, descriptions and track types, are passed by
        // resource id, and onCreate hands the same arrays to its own direct-build path.
        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39117_track_files);

        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39117_track_titles);

        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39117_track_descriptions);

        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39117_track_types);

        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME",
                "Podcast39117_playlist.json");

        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist itself.
        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        // If the menu does not exist yet, this only records that a spinner is owed.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist and cache
     * provider, then scrolls to the saved list position. Last, it tries any pending automatic
     * playback, which runs only when both a playlist and the service are present.
     */
    private void updateList() {
        if (this.recyclerView == null) {
            return;
        }

        // The first call builds the adapter with whatever cache service is bound at that moment,
        // possibly null; audioCacheConnection sets the provider later if it connects afterwards.
        if (this.recyclerView.getAdapter() == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    this.audioCacheService,
                    R.layout.podcast_list_row_podcast39117);
            this.recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
                // A null cache service leaves the adapter's previous provider in place; onStop and
                // the disconnect callback are what clear it.
                if (this.audioCacheService != null) {
                    adapter.setCacheStatusProvider(this.audioCacheService);
                }
            }
        }

        // getPreferences is this activity's private preference file; savePosition writes the
        // listIndex it reads, and 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameService = this.playlist.isSamePlaylist(servicePlaylist);
                // Playback starts when the service is ready, or when it is paused on a different
                // playlist; a paused session of this same playlist is left alone so its position
                // is not replaced.
                if (this.audioService.isReady() ||
                        (this.audioService.isPaused() && !sameService)) {
                    playTrack(this.autoPlayTrack);
                }
                // The requested track is cleared whether or not playback started, so a later call
                // never replays an old request.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                boolean sameService = this.playlist.isSamePlaylist(servicePlaylist);
                if (this.audioService.isReady() ||
                        (this.audioService.isPaused() && !sameService)) {
                    playTrack(0);
                }
            } else {
                // Returns early when no automatic playback was requested, leaving autoPlayPending
                // unchanged.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Order of precedence: the local playlist's mode, then the bound service's mode, then
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when RecyclerView reports NO_POSITION, along with
     * the playlist's playback state name and current index. onPause and the refresh action call
     * it, and updateList reads listIndex back; commit() writes synchronously.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            // Example: rows 3 to 8 fully on screen store 3; when only a part of a row shows,
            // NO_POSITION is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        AudioService.PlaybackState state = this.playlist.playbackState;
                        editor.putString("playerState", state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the bound service holds the same playlist as this screen. It decides whether
     * prev and next go to the service or only move the local cursor, and whether
     * AudioServiceReceiver reacts at all.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * From Android M onward, changing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports; on earlier releases WRITE_SETTINGS is granted at install,
     * so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * With a menu item present, the spinner layout replaces the refresh icon and the owed flag is
     * cleared; without one, the flag is set so onCreateOptionsMenu can show the spinner later.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.refreshProgressActive = false;
        } else {
            this.refreshProgressActive = true;
        }
    }

    /**
     * Clears the owed flag even when no menu item exists, so a spinner requested earlier is not
     * shown later.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Publishes the current playlist through the manager's static slot, then sends SAVE for
     * Podcast39117_playlist.json. onStop calls it when the playlist is expandable and the manager
     * is not already saving or expanding, and the LOADED branch of the receiver calls it after
     * installing a loaded playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.SAVE",
                null, this, Podcast39117_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME",
                "Podcast39117_playlist.json");
        Podcast39117_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }

        // CLEAR_TOP brings back an episode screen already in the task rather than stacking a new
        // one, and the playlist is published through the manager before launch. The start goes
        // through AdLoader.launch wrapping an ActivityStarter instead of a direct startActivity.
        Intent intent = new Intent(this, Podcast39117_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast39117_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds a row's menu from the item's cache status and the service's playback state. Every
     * entry uses the row index as its item id. Without a bound cache service only Share can
     * appear. Example: a remote, uncached, non-live episode with status NONE that is not current
     * gets Download and play, Download and Stream, plus Rewind if progress was saved, plus Share.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = null;
            item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Download, stream, playback and delete entries all need cache status, so they are
            // offered only while the cache service is bound.
            if (this.audioCacheService != null) {
                // Downloadable means the item is remote, not a local file and not already
                // available in the cache; everything else takes the else branch, which offers
                // Play, Pause, Stop, Rewind and Delete.
                boolean downloadable = item != null && item.isRemote() && !item.isLocalFile() &&
                        !this.audioCacheService.isAvailable(item.uri);
                if (downloadable) {
                    if (downloadOptionsEnabled) {
                        boolean allowDownload = false;

                        if (this.audioCacheService != null) {
                            CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                            // Download entries are hidden while the item is queued, downloading,
                            // downloaded or playing, so a second download of the same uri is not
                            // offered.
                            allowDownload = status != CacheItem.CacheStatus.QUEUED &&
                                    status != CacheItem.CacheStatus.DOWNLOADING &&
                                    status != CacheItem.CacheStatus.DOWNLOADED &&
                                    status != CacheItem.CacheStatus.PLAYING;
                        }

                        if (allowDownload) {
                            // Download-and-play is also hidden while the item is streaming; plain
                            // download is still offered then.
                            if (this.audioCacheService.getStatus(item.uri) !=
                                    CacheItem.CacheStatus.STREAMING) {
                                menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, trackIndex, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_ID_DOWNLOAD_ONLY, trackIndex, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    boolean isDownloading = false;

                    if (this.audioCacheService != null) {
                        isDownloading = this.audioCacheService.getStatus(item.uri) ==
                                CacheItem.CacheStatus.DOWNLOADING;
                    }

                    // Cancel appears only during an active download; a queued item offers no
                    // cancel here.
                    if (isDownloading) {
                        menu.add(GROUP_ID_CANCEL_DOWNLOAD, trackIndex,
                                0, R.string.audio_context_menu_cancel_download);
                    }

                    boolean allowStream = false;

                    if (this.audioCacheService != null) {
                        CacheItem.CacheStatus status = this.audioCacheService.getStatus(item.uri);
                        // Stream is offered even for a queued item, but not while it is streaming,
                        // downloading, downloaded or playing.
                        allowStream = status != CacheItem.CacheStatus.STREAMING &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (allowStream) {
                        menu.add(GROUP_ID_PLAY_STREAM, trackIndex, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // The current item is the service's current index in this same playlist; a row
                    // can match only while the service holds this playlist.
                    boolean isCurrentItem = this.audioService != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrentItem && audioService.isPlaying()) {
                        menu.add(GROUP_ID_PAUSE, trackIndex, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop appears only while the current item plays or is paused, and Rewind when
                    // the service position is past 0; for other rows Rewind depends on the
                    // progress stored in the cache service.
                    if (isCurrentItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_ID_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.uri) > 0) {
                        menu.add(GROUP_ID_REWIND, trackIndex, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    // State comes from the local playlist's playbackState; when the service holds
                    // the same playlist, audioConnection has already replaced the local object
                    // with the service's, so the two share state.
                    boolean isCurrentItem = this.audioService != null &&
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex);
                    // Play stays available unless this row is the current item and is playing, so
                    // a paused or stopped current item can be started again.
                    AudioService.PlaybackState state = playlist.playbackState;
                    if (!isCurrentItem || state != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_ID_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentItem) {
                        if (state == AudioService.PlaybackState.Playing ||
                                state == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_ID_PAUSE, trackIndex, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_ID_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(GROUP_ID_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(GROUP_ID_REWIND, trackIndex, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete is offered only when a cached copy exists, so a local file never gets
                    // it.
                    if (item != null && this.audioCacheService.isAvailable(item.uri)) {
                        menu.add(GROUP_ID_DELETE_CACHED_FILE, trackIndex, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is checked outside the cache branch, so it appears even while the cache
            // service is unbound.
            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39117_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen's class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper, passing the string "material" as it stands.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings return is handled here. If the grant was given and a request is
     * pending, the request resumes in setSoundWithPermission, which may then ask for storage
     * permission as the next step; otherwise the pending request is dropped. super is always
     * called.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both fields must be set; a return with no stored request does nothing even if
                // the grant was given.
                if (this.pendingRequestCode != -1 && this.pendingRequestIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingRequestIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands the playlist to the service and starts it at the playlist's
     * current index, or 0 with no playlist. Pause and stop send their actions to the service. Prev
     * and next go to the service only when it plays this playlist, and otherwise move the local
     * cursor and redraw. The shuffle and repeat indicators cycle the modes.
     */
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Every service action needs a bound service; with none, the tap does nothing,
                // with no toast.
                if (this.audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.mivorio.dev453956.app1042916.extra.TRACK_INDEX",
                            trackIndex);
                    int playerType = 2;
                    startIntent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", playerType);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // The local-only path moves the cursor without starting playback, and
                // notifyDataSetChanged redraws the rows so the change shows in the list.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                // Next moves the local cursor with AdvanceMode.MANUAL, which may behave
                // differently from automatic advancing in Playlist.
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: anything other than SEQUENTIAL, including
                // null, becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, msg);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, msg);
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                // when there is no playlist. Example: one tap from OFF gives ONE_TRACK with the
                // repeating-current-song toast.
                Playlist.RepeatMode mode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    // msg is declared in the first case and only assigned in the later ones; all
                    // cases of a switch share one scope, and each case assigns it before use.
                    String msg = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, msg);
                    break;
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, msg);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, msg);
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the track index and the group id the action. An item id of -1 belongs to
     * another menu and goes to super, as do unknown groups; each known group returns true even
     * when its checks stop it early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Each system-sound choice first needs its permission flag, then either goes straight
            // to the storage-permission step when system settings are writable, or first routes
            // through the write-settings screen; type codes 1, 2 and 3 follow the item through
            // every step.
            case GROUP_ID_SET_AS_RINGTONE:
                if (ringtonePermissionGranted) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                if (notificationPermissionGranted) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case GROUP_ID_SET_AS_ALARM:
                if (alarmPermissionGranted) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // This only stores the item and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog(3), which reads pendingTrackInfoItem.
            case GROUP_ID_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        boolean streaming = pendingItem.isLiveStream();
                        this.pendingTrackInfoItem = pendingItem;
                        showDialog(3);
                    }
                }
                break;
            // Null, local and live-stream items are skipped silently. A fresh request code per
            // download keeps each play PendingIntent separate, and the cache service fires it when
            // the download completes.
            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    Intent intent;
                    AudioItem pendingItem = playlist.getItem(trackIndex);
                    if (pendingItem == null) {
                        break;
                    }
                    if (!pendingItem.isRemote()) {
                        break;
                    }
                    boolean streaming = pendingItem.isLiveStream();
                    if (streaming) {
                        break;
                    }

                    int requestCode = RequestCodes.next();
                    PendingIntent pi = createPlayIntent(this, playlist, trackIndex, pendingItem.title,
                            requestCode);
                    if (pi != null) {
                        // When bound, the service is called directly; otherwise a DOWNLOAD intent
                        // with the AUTOPLAY extras starts the cache service, and the same
                        // PendingIntent travels in the extras.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownloadWithAutoplay(pendingItem.uri,
                                    false, true, pi);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI",
                                    pendingItem.uri);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.mivorio.dev453956.app1042916.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Same checks as download-and-play, but without any play intent; the unbound fallback
            // sends AUTOPLAY false.
            case GROUP_ID_DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem pendingItem = this.playlist.getItem(trackIndex);
                    if (pendingItem == null) {
                        break;
                    }
                    if (!pendingItem.isRemote()) {
                        break;
                    }
                    boolean streaming = pendingItem.isLiveStream();
                    if (streaming) {
                        break;
                    }

                    if (this.audioCacheService != null) {
                        this.audioCacheService.startDownload(pendingItem.uri, false);
                    } else {
                        Intent intent = new Intent(
                                "com.mivorio.dev453956.app1042916.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI",
                                pendingItem.uri);
                        intent.putExtra("com.mivorio.dev453956.app1042916.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            // Cancel needs the bound service; unlike download and delete there is no intent
            // fallback, so nothing happens while it is unbound.
            case GROUP_ID_CANCEL_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem pendingItem;
                    if (this.audioCacheService != null) {
                        pendingItem = this.playlist.getItem(trackIndex);
                        if (pendingItem != null) {
                            this.audioCacheService.cancelDownload(pendingItem.uri);
                        }
                    }
                }
                break;
            // Delete goes to the bound service, or to a DELETE intent that starts the cache
            // service; either way the DELETED broadcast later shows the toast in
            // AudioCacheServiceReceiver.
            case GROUP_ID_DELETE_CACHED_FILE:
                if (this.playlist != null) {
                    AudioItem pendingItem = this.playlist.getItem(trackIndex);
                    if (pendingItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(pendingItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev453956.app1042916.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI",
                                    pendingItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Play and stream take the same path; nothing here distinguishes them, and playTrack
            // gives the service the track index and any saved position.
            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_STREAM:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current track of this playlist; for any
            // other row the choice does nothing.
            case GROUP_ID_PAUSE:
                if (this.audioService != null && this.playlist != null &&
                    this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                    this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.updateSession(true);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case GROUP_ID_STOP:
                if (this.audioService != null && this.playlist != null &&
                        this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 2;
                    this.audioService.updateSession(true);
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track the service seeks to 0 and the stored progress is reset; for
            // any other row only the stored progress is reset. The list is redrawn in either case
            // so the rows show the change.
            case GROUP_ID_REWIND:
                if (this.audioService != null && this.playlist != null) {
                    boolean needNotify = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 2;
                        this.audioService.updateSession(true);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        needNotify = true;
                    } else if (this.audioCacheService != null) {
                        // Without a bound cache service a non-current row has nothing to reset,
                        // and no redraw follows.
                        this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        needNotify = true;
                    }
                    if (needNotify) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUP_ID_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem pendingItem = playlist.getItem(trackIndex);
                        if (pendingItem != null) {
                            // describeTrack wraps the item text in listening_to; the result goes
                            // out as plain text through ACTION_SEND.
                            String text = describeTrack(pendingItem);
                            // When the built text is empty, R.string.listening_to is filled from
                            // AdIdProvider.getName with adId instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AdIdProvider.getName(Podcast39117.this, adId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is fetched before anything else, because onStart registers
        // every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast39117_activity_title);
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        // -1 means the id has not been fetched yet, so AdIdProvider is asked only once per
        // instance.
        if (this.adId == -1) {
            this.adId = AdIdProvider.getAdId(this);
        }

        boolean haveTrackInfo = false;
        // Restores the fields that onSaveInstanceState wrote, using the same keys, including the
        // misspelled-looking LastBad7Html, which must match on both sides.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = this.pendingTrackInfoItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshProgressActive =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack asks for a specific track to play once the service and playlist are ready;
        // -1 when it is missing.
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // While the manager is still loading or expanding, no new request is sent, since its
        // broadcast will arrive; on a fresh start expandability is still computed, and the spinner
        // is shown only when expanding.
        if (Podcast39117_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.canExpand(this, R.array.Podcast39117_track_types, R.array.Podcast39117_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast39117_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded from the saved JSON, accepted if at most a day old;
            // with track-info state to restore, the age limit passed is 0.
            this.playlistExpandable = Playlist.canExpand(this, R.array.Podcast39117_track_types, R.array.Podcast39117_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || haveTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the same key and settings as reloadPlaylist, and shown at once through
                // updateList.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Podcast39117/podcast_playlist_1042916_453956_39117";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Podcast39117_track_files,
                    R.array.Podcast39117_track_titles,
                    R.array.Podcast39117_track_descriptions,
                    R.array.Podcast39117_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.MANUAL;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.mivorio.dev453956.app1042916.Podcast39117_Episode";
                this.playlist = resourceExpander.build();
                updateList();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into contentAdLayout here, and again after a delayed ad load in
        // onDelayedAdLoad.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs: 2 is the track-info result and 3 is the progress dialog shown while
     * fetching. They are created once and reused until removeDialog discards them, so per-showing
     * setup lives in onPrepareDialog.
     */
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                    null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            return builder
                    .setCancelable(true)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissing dialog 2 by OK or cancel clears showingTrackInfo, so the
                            // saved state no longer asks for it after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        // Cancelling the progress dialog cancels the running fetch task, clears the pending item
        // and removes the dialog, so the next showing builds a fresh one; with no task running,
        // cancelling leaves the state alone.
        case 3:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when hidden. The
     * refresh item is kept only when a refresh is meaningful, and a spinner owed from before the
     * menu existed is applied now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (this.shareMenuVisible) {
            MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
			menu.removeItem(R.id.share);
		}

        // refreshMenuItem is set only here, so showRefreshProgress and hideRefreshProgress work on
        // the item of the current menu.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class variant is given the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdPlacement.Placement.CONTENT);
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding and unregistering
     * were already done in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; anything unhandled, including mode items chosen while there is no
     * playlist, goes to super.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        int index;
        if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);

        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.goto_current_track) {
            // Go-to-current opens the episode screen only while the service plays this playlist
            // and has a current index; otherwise a toast reports that there is no current track.
            boolean playing = false;
            index = -1;
            if (this.playlist != null && this.audioService != null) {
                playing = this.playlist.isSamePlaylist(audioService.getPlaylist());
                index = this.playlist.getCurrentIndex();
            }
            if (!playing || (index == -1)) {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, Podcast39117_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast39117_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            }

        } else if (itemId == R.id.share) {
            // Share prefers the service's now-playing title, unless it is the no_track
            // placeholder, followed by the current item's uri. When no service is active it
            // describes the local current item, and with nothing at all it falls back to a name
            // from AdIdProvider.
            String shareText = "";

            if (this.audioService != null && this.audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            } else {
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        shareText = this.describeTrack(playlist.getCurrentItem());
                    }
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AdIdProvider.getName(Podcast39117.this, adId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

        } else if (itemId == R.id.refresh) {
            // The list position is saved first, because the rebuilt playlist redraws the list and
            // updateList scrolls back to the saved row.
            savePosition();
            reloadPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.shuffle_mode_on) {
            // Menu mode changes pass a null message, so they apply without a toast.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            // Like the repeat items below, these need a playlist. Without one, the item goes to super.
            if (this.playlist != null) {
                setShuffleMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (this.playlist != null) {
                setShuffleMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }

        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saving on every pause keeps the stored list row current for the next updateList.
     */
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainingConfiguration = false;
    }

    /**
     * Dialog 2 copies the stored fields into its views, and dialog 3 starts the fetch for
     * pendingTrackInfoItem. Every showing passes through here, so a recreated activity re-runs the
     * fetch for a restored pending item.
     */
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank.
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                // Each section (artist, album, year, stream metadata, description) has a heading,
                // a divider line and a text; all three show only when the value is non-empty and
                // are GONE otherwise.
                View trackInfoHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                trackInfoHeading = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.VISIBLE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll offset, because the
                        // ScrollView wraps that text.
                        ScrollView scrollView = (ScrollView) 
                                this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted rather than done at once, so it runs after the
                            // current work on the view, once the new text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeading != null) trackInfoHeading.setVisibility(View.GONE);
                    if (trackInfoLine != null) trackInfoLine.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // A null pending item means there is nothing to fetch; NoTrackRunnable is posted to
            // report that instead.
            AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                boolean streaming = item.isLiveStream();
                // Live streams get a metadata fetch through Fetcher, unless their uri equals
                // lastBadHtml, which shows an empty result at once through showTrackInfo.
                if (streaming) {
                    if (isNewBadHtml(item.uri) == true) {
                        this.pendingTrackInfoItem = item;
                        FetcherCallback callback = new FetcherCallback(this, item);
                        Fetcher fetcher = new Fetcher(callback);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Non-live items are read by a task chosen by source: assets through an
                    // AssetFileDescriptor, everything else by uri with StreamInfoTask. The task is
                    // stored in trackInfoTask so cancelling the dialog can stop it.
                    this.pendingTrackInfoItem = item;
                    TrackInfoCallback callback =
                            new TrackInfoCallback(Podcast39117.this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        String assetName;
                        try {
                            assetName = item.uri;
                            String audioFolder = playlist.audioFolder;
                            // Asset names are relative to the playlist's audio folder when it has
                            // one. Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3";
                            // with no folder, "ep1.mp3".
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened that way;
                            // the catch clears the task and pending item and posts
                            // AssetErrorRunnable instead of leaving the progress dialog waiting.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(Podcast39117.this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new NoTrackRunnable(Podcast39117.this));
                }
            }
        }
    }

    /**
     * Go-to-current is shown only while the service plays this playlist and it has a current
     * index; supportInvalidateOptionsMenu calls in the service connection and the playlist
     * receiver re-run this check.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        int index;
        MenuItem gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentMenuItem != null) {
            index = -1;
            boolean haveCurrent = false;
            if (playlist != null && this.audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
                haveCurrent = isPlaying && (index != -1);
            }
            gotoCurrentMenuItem.setVisible(haveCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound type codes from setSoundWithPermission; a grant
     * replays setSystemSound for the stored index, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(this.pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(this.pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSystemSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared after every result, including denials and codes passed to
        // super.
        this.pendingRequestCode = -1;
        this.pendingRequestIndex = -1;
    }

    /**
     * Only expandable playlists refresh on return: EXPANDED status triggers a new expansion, SAVED
     * a load accepted if at most a day old, and any other status nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Podcast39117_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change handover; onPause sets the flag back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The track-info scroll offset is taken live from the
     * ScrollView only while dialog 2 is showing; otherwise the key is left out and onCreate's
     * default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // The owed-spinner flag is saved under StartProgressWhenActionReady so a recreated
        // activity can apply it in onCreateOptionsMenu.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    protected void onStart() {
        super.onStart();
        // The preferred play mode is reread on every start, so preference changes take effect
        // after returning.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Bind to the audio service if we aren't already bound
        if (!this.audioBound && !this.audioBindRequested) {
            // audioBindRequested is set before bindService, so a second onStart before the
            // connection arrives does not bind again.
            this.audioBindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev453956.app1042916.audio.action.START", null,
                    this, AudioService.class);
            int playerType = 2;
            intent.putExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", playerType);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds,
        // until it is stopped.
        if (!this.audioCacheBound && !this.audioCacheBindRequested) {
            this.audioCacheBindRequested = true;
            // Start the audio cache service and bind to it.
            Intent intent = new Intent(
                    "com.mivorio.dev453956.app1042916.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            // BIND_IMPORTANT raises the service's priority to that of this client while bound.
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE
                                | Context.BIND_IMPORTANT);
        } else {
            // When already bound, the cache files are reloaded in the same order as on connection:
            // switch to audio_cache.dat, then merge Podcast39117_cache.dat.
            if (this.audioCacheBound && this.audioCacheService != null) {
                // Already bound: reload the cache files.
                this.audioCacheService.switchFile("audio_cache.dat");
                this.audioCacheService.loadAndMerge("Podcast39117_cache.dat");
            }
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so each start registers each receiver once.
        if (this.audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioCacheReceiver,
                        intentFilter);
            }
        }

        // Audio service broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.mivorio.dev453956.app1042916.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Results of SetRingtoneService arrive here, whether the sound was set or an error
        // occurred.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new Podcast39117.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new Podcast39117.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver,
                        intentFilter);
            }
        }
    }

    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file are not started.
        if (this.playlistExpandable && !Podcast39117_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the Audio Service
        if (this.audioBindRequested) {
            // audioService itself is kept until onDestroy; only the binding and its flags end
            // here.
            unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBindRequested = false;
        }

        // The adapter's cache provider is removed before the cache service is unbound, so rows do
        // not read a service this activity no longer holds.
        PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheStatusProvider(null);
        }

        // requestSave receives the service instance while the field is still set; it is nulled
        // only after unbinding below.
        AudioCacheService.requestSave(this, this.audioCacheService);

        // Unbind from the Audio Cache Service
        if (this.audioCacheBindRequested) {
            this.unbindService(audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBindRequested = false;
            this.audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            this.audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A swatch of -1 is ignored and the previous toolbar colour kept.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
        }
    }

    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main, the layout holding the recycler, seekbar, track_title and time_current
     * views the rest of the class looks up.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cache broadcasts: status changes redraw the list, a deletion toasts when the uri belongs to
     * this playlist, a load of either cache file starts a new sync and redraws, and errors with a
     * message toast it; cancellations do nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast39117.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.mivorio.dev453956.app1042916.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                // Completed or already-cached downloads only look up the row index here.
                int index;
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && Podcast39117.this.playlist != null) {
                    index = Podcast39117.this.playlist.indexOfUri(fileUri);
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.DELETED".equals(action)) {
                // The toast is shown only for files in this playlist, found by uri; deletions of
                // other playlists' files are ignored.
                String fileUri = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (Podcast39117.this.playlist != null) {
                        int index = Podcast39117.this.playlist.indexOfUri(fileUri);
                        if (index != -1) {
                            Toast.makeText(Podcast39117.this, R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this activity uses trigger a sync: the shared
                // audio_cache.dat and Podcast39117_cache.dat.
                String filename = intent.getStringExtra(
                        "com.mivorio.dev453956.app1042916.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast39117_cache.dat"))) {
                    // The new task's constructor cancels the previous sync before this field is
                    // overwritten.
                    Podcast39117.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast39117.this.cacheSyncTask != null) {
                        Podcast39117.this.cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast39117.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev453956.app1042916.AudioCache.broadcast.ERROR".equals(action)) {
                // An empty or missing error message shows no toast.
                String messageText = intent.getStringExtra(
                        "com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                if (messageText != null && messageText.length() > 0) {
                    Toast.makeText(Podcast39117.this, messageText, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Audio broadcasts matter only while the service plays this playlist; all of them are dropped
     * otherwise. State changes redraw the list, position updates move the seek bar and time label,
     * and errors replace the track title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean ourPlaylist = Podcast39117.this.isPlayingPlaylist();
            if (!ourPlaylist) {
                return;
            }
            if ("com.mivorio.dev453956.app1042916.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast39117.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev453956.app1042916.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar exists, between onStart and
                // onStop.
                if (Podcast39117.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev453956.app1042916.extra.SEEK_POSITION", 0);
                    // The maximum is refreshed from the service's duration on every update;
                    // audioService is non-null here because isPlayingPlaylist checked it.
                    Podcast39117.this.seekBar.setMax(Podcast39117.this.audioService.getDuration());
                    Podcast39117.this.seekBar.setProgress(seekPosition);
                    String time = FormatUtils.formatMillis(seekPosition);
                    if (Podcast39117.this.timeCurrentView == null) {
                        Podcast39117.this.timeCurrentView = (TextView) Podcast39117.this.findViewById(R.id.time_current);
                    }
                    if (Podcast39117.this.timeCurrentView != null) {
                        Podcast39117.this.timeCurrentView.setText(time);
                    }
                }

            } else if ("com.mivorio.dev453956.app1042916.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev453956.app1042916.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev453956.app1042916.broadcast.ERROR".equals(action)) {
                // The error message is shown in the track title area rather than a toast, and is
                // saved as statusText like any other title.
                String messageText = intent.getStringExtra("com.mivorio.dev453956.app1042916.extra.ERROR_MESSAGE");
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    /**
     * Runs when the audio service binding connects. It reconciles playlists, starts a cache sync
     * and tries pending automatic playback, then rebuilds the options menu so the go-to-current
     * item reflects the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service instance comes from the ServiceBinder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;

            // Reconciliation needs a local playlist; without one only the menu is refreshed, and
            // autoplay waits for updateList.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service is given this playlist; a service already holding the same
                // playlist is kept, and its instance replaces the local one, so both share the
                // current index and playback state. A service playing a different playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.updateSession(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.updateSession(true);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PodcastListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // The sync brings cache records in line with what the service now reports.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }

                // A specific requested track wins over the plain pending flag, and both are
                // cleared so automatic playback happens once.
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

        // Only the flag drops; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Runs when the cache binding connects: loads the cache files, refreshes the service session
     * if it plays this playlist, gives the adapter its status provider and starts a sync.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is selected first and this activity's own file merged into it;
            // onStart repeats the same order when already bound.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast39117_cache.dat");

            // The session is refreshed only when the service plays this playlist.
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.updateSession(true);
            }

            // The adapter may not exist yet; updateList passes the provider when it creates the
            // adapter later.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusProvider(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        // On an unexpected disconnect the adapter loses its status provider and the snapshot is
        // cleared; audioCacheService itself keeps its reference until onStop.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            cacheSnapshot = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheStatusProvider(null);
            }

        }
    };

    /**
     * Each run flips the time label between visible and invisible; it does nothing while the label
     * has not been looked up.
     */
    private Blinker progressBlinkTask = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }});

    /**
     * Copies the service position into the seek bar and time label and reschedules itself one
     * second later while the service is playing, so updates stop when playback stops or the seek
     * bar is gone.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition =  audioService.getPosition();
                    // -1 means the service has no position; the bar is set to -1 and the label
                    // shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String time = FormatUtils.formatMillis(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(time);
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    // Rescheduling goes through the seek bar's own queue, so each run schedules at
                    // most one follow-up.
                    if (audioService.isPlaying()) {
                        // Repeat this every second
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);

                    }
                }
            }
        }
    };

    /**
     * Brings each cache record for this playlist into line with the files on disk, the storage
     * settings and what the service is playing. It runs off the main thread and reads the
     * activity's playlist as it is at that moment, and its service fields once at the start, so
     * onStop clearing them does not reach a run in progress. It returns TRUE only if
     * some record changed, so the list is redrawn only when needed.
     */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {
            // A new sync replaces the one before it, which stops at its next item.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
        }

        /**
         * Two loops share the file rules: one used when a service is bound also fixes playing
         * statuses, and the other handles the no-service case; each stops early once the task is
         * cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            AudioCacheService audioCacheService = Podcast39117.this.audioCacheService;
            AudioService audioService = Podcast39117.this.audioService;
            // The cache service and audio service were copied into locals above, so a field
            // cleared by onStop mid-run does not affect this run.
            if (Podcast39117.this.playlist != null && audioCacheService != null) {
                // Get settings
                boolean keepDownloadedFiles = StorageUtils.isAvailable();
                boolean autoDownload = StorageUtils.isDownloadAllowed();
                if (audioService != null) {
                    boolean isPlaylist = Podcast39117.this.playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    // isCurrentTrack is only used together with isPlaylist, so a match against
                    // another playlist's item never changes a status.
                    AudioItem currentItem = isPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    // Adjust list item states based on settings
                    int count = Podcast39117.this.playlist.size();
                    // Cancellation is checked before each item, so a replaced sync stops after its
                    // current item.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = Podcast39117.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            boolean itemChanged = false;

                            // Deal with file existence
                            if (audioCacheService.containsItem(uri)) {
                                // A record marked in cache loses that mark when keeping downloads
                                // is disabled or the file is gone.
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.inCache) {
                                    // Example: keepDownloadedFiles false makes isOK false for
                                    // every record, so every in-cache record is unmarked.
                                    boolean isOK = keepDownloadedFiles
                                            && Podcast39117.this.cachedFileExists(cacheItem.fileName);
                                    if (!isOK) {
                                        audioCacheService.setInCache(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if we're supposed to keep it around
                                    boolean isOK = keepDownloadedFiles
                                            && Podcast39117.this.cachedFileExists(cacheItem.fileName);

                                    // If we are supposed to keep it and it's there,
                                    // convert it to an inCache item
                                    if (isOK) {
                                        // A finished download whose file exists and may be kept
                                        // becomes an in-cache record; otherwise its status resets
                                        // to NONE.
                                        audioCacheService.setInCache(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    itemChanged = true;
                                }

                                // status is read from the record after the updates above.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // See if we need to clean up the status
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    // With auto-download allowed, a queued remote, non-live item
                                    // starts downloading; this alone does not set itemChanged,
                                    // because the cache service reports status changes itself.
                                    boolean remote = item.isRemote();
                                    if (remote) {
                                        boolean streaming = item.isLiveStream();
                                        if (!streaming) {
                                            audioCacheService.startDownload(
                                                    item.uri, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING) {
                                    // A playing or streaming status on anything other than the
                                    // service's current track of this playlist is reset to
                                    // STOPPED.
                                    if (!isPlaylist || !isCurrentTrack) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }
                            // The current track's status is set from the service even without a
                            // cache record: STREAMING or PLAYING while playing, PAUSED while
                            // paused. Example: a paused current track ends up PAUSED.
                            if (isPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    itemChanged = true;
                                }
                            }
                            // changed only ever goes from false to true. One changed item
                            // is enough to trigger the redraw.
                            if (itemChanged) {
                                changed = itemChanged;
                            }
                        }
                    }
                } else {
                    // Adjust list item states based on settings
                    int count = Podcast39117.this.playlist.size();
                    // Without a service only the file rules apply; playback statuses are left as
                    // they are.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = Podcast39117.this.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemChanged = false;

                            // Deal with file existence
                            if (audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.inCache) {
                                    boolean isOK = keepDownloadedFiles
                                            && Podcast39117.this.cachedFileExists(cacheItem.fileName);
                                    if (!isOK) {
                                        audioCacheService.setInCache(uri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // See if we're supposed to keep it around
                                    boolean isOK = keepDownloadedFiles
                                            && Podcast39117.this.cachedFileExists(cacheItem.fileName);

                                    // If we are supposed to keep it and it's there,
                                    // convert it to an inCache item
                                    if (isOK) {
                                        audioCacheService.setInCache(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                            if (itemChanged) {
                                changed = itemChanged;
                            }
                        }
                    }
                }
            } else if (Podcast39117.this.playlist != null) {
                AudioCacheService service = Podcast39117.this.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the background pass reported a change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {
            boolean isNotCancelled = !isCancelled();
            Boolean result = (Boolean) resultObject;
            if (isNotCancelled && result.booleanValue() &&
                    Podcast39117.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast39117.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives both results of SetRingtoneService and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.SetRingtoneService.RINGTONE_SET".equals(action)) {
                /* NOOP */
            } else if ("com.mivorio.dev453956.app1042916.SetRingtoneService.ERROR".equals(action)) {
                /* NOOP */
            }
        }
    }

    /**
     * Playlist manager results. LOADED and EXPANDED install the manager's playlist with repeat OFF
     * and the current shuffle mode, reconcile it with the service, refresh the list and rebuild
     * the menu; LOADED also saves. NOT_LOADED falls back to expansion, and ERROR_EXPANDING hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistWasSet;
            String action = intent.getAction();
            if ("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlistWasSet is decided against the old playlist before it is replaced: true
                // when the service holds nothing or holds the same playlist, false with no
                // service.
                if (Podcast39117.this.audioService == null) {
                    playlistWasSet = false;
                } else {
                    Playlist currentPlaylist = Podcast39117.this.audioService.getPlaylist();
                    playlistWasSet = currentPlaylist == null ? true :
                            currentPlaylist.isSamePlaylist(Podcast39117.this.playlist);
                }

                // Repeat is reset to OFF on every load, while the shuffle mode carries over from
                // the old playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast39117.this.getShuffleMode();
                // The manager's static slot holds the result; a null result leaves the old
                // playlist and menu untouched.
                Playlist loadedPlaylist = Podcast39117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast39117.this.playlist = loadedPlaylist;
                    Podcast39117.this.playlist.repeatMode = repeatMode;
                    Podcast39117.this.playlist.shuffleMode = shuffleMode;
                    // Reconciles the new playlist with the service's current track and state
                    // before the list is refreshed.
                    setCurrentPlaylist(Podcast39117.this.playlist);
                    Podcast39117.this.updateList();
                    // Saving right after a load rewrites the JSON with the reset modes.
                    Podcast39117.this.savePlaylist();
                    if (playlistWasSet) {
                        Podcast39117.this.audioService.setPlaylist(Podcast39117.this.playlist);
                        Podcast39117.this.audioService.playerType = 2;
                    }

                    Podcast39117.this.supportInvalidateOptionsMenu();
                }

            } else if ("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // A failed load falls back to a fresh expansion from the resource arrays.
			    Podcast39117.this.reloadPlaylist();
		    } else if ("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast39117.this.audioService == null) {
                    playlistWasSet = false;
                } else {
                    Playlist currentPlaylist = Podcast39117.this.audioService.getPlaylist();
                    playlistWasSet = currentPlaylist == null ? true :
                            currentPlaylist.isSamePlaylist(Podcast39117.this.playlist);
                }
                // Same steps as LOADED without the save, because the expansion request already
                // asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Podcast39117.this.getShuffleMode();
                Playlist loadedPlaylist = Podcast39117_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Podcast39117.this.playlist = loadedPlaylist;
                    Podcast39117.this.playlist.repeatMode = repeatMode;
                    Podcast39117.this.playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylist(Podcast39117.this.playlist);
                    Podcast39117.this.updateList();
                    if (playlistWasSet) {
                        Podcast39117.this.audioService.setPlaylist(Podcast39117.this.playlist);
                        Podcast39117.this.audioService.playerType = 2;
                    }

                    Podcast39117.this.supportInvalidateOptionsMenu();
                }

                // The spinner is hidden even when no playlist was returned.
                Podcast39117.this.hideRefreshProgress();

            } else if ("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* NOOP */
            } else if ("com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev453956.app1042916.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // IllegalArgumentException for any other text.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        Podcast39117.this.hideRefreshProgress();
                        break;
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        /* NOOP */
                        break;
                    }
                }
            }
        }

        /**
         * Moves the service onto the new playlist. It returns early, leaving the service alone,
         * only when the service holds a different playlist; otherwise it carries over the current
         * index and playback state and hands the new playlist to the service.
         */
        private void setCurrentPlaylist(Playlist playlist) {
            AudioService service = Podcast39117.this.audioService;
            if (service != null && playlist != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null) {
                    // Identity with the activity's playlist skips index recovery; at this point
                    // the activity's field already holds the new playlist.
                    if (!servicePlaylist.isSameAs(Podcast39117.this.playlist)) {
                        if (!servicePlaylist.isSamePlaylist(playlist)) {
                            return;
                        }

                        /* figure out the real current index of what's now playing in the new
                         * playlist and update the new playlist to indicate it's currently playing
                         */
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's old index is kept only if it still points at the item the
                        // service reports; otherwise the item is searched by indexOf, then by uri.
                        // Example: not found at the old index but found by uri at 5 gives index 5;
                        // not found at all gives -1, and the index is not changed.
                        if (index == -1 || !AudioItem.matches(servicePlaylist.getItem(index),
                                service.getCurrentItem())) {
                            AudioItem serviceItem = service.getCurrentItem();
                            if (serviceItem != null) {
                                index = playlist.indexOf(serviceItem);
                                if (index == -1) {
                                    index = playlist.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // Invalid indexes, including -1, leave the new playlist's current index as
                        // it was.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // Match the state to that of the service
                    playlist.playbackState = service.getState();
                }
                // Reached for an empty service as well as a matching one, so the service always
                // ends up holding the new playlist on this path.
                service.setPlaylist(playlist);
                service.playerType = 2;
            }
        }
    }
}
