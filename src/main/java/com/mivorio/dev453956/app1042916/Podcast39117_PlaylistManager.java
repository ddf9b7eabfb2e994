/*
 * Loads, expands and saves a single shared playlist as an IntentService, handling one queued
 * intent at a time on a worker thread. A load reads a file through Playlist.PlaylistLoader and can
 * reject it as stale; an expand adds tracks from string-array resources to the current playlist
 * and can then save it; a save writes the current playlist through a loader built around it. Every
 * step records a PlaylistStatus both in a field and in shared preferences, so other components can
 * poll it with the static helpers. Each outcome is also announced as a local broadcast. A cancel
 * intent is caught in onStartCommand on the main thread and stops whichever loader or expander is
 * running.
 */
package com.mivorio.dev453956.app1042916;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Being an IntentService, it runs onHandleIntent for queued intents one after another on a single
 * worker thread and stops itself when the queue is empty.
 */
public class Podcast39117_PlaylistManager extends IntentService
{

    private static final String ACTION_EXPAND = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.action.CANCEL";
    /**
     * Every broadcast action built below starts with this prefix, and getActionPrefix exposes it
     * so receivers can match those actions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager.";
    private static final String PREF_NAME = "com.mivorio.dev453956.app1042916.Podcast39117.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * The default max age. It applies only when a load
     * intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String EXTRA_FILENAME = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev453956.app1042916.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Static so the playlist outlives each short-lived service instance and can be read through
     * getCurrentPlaylist; load and expand replace it, and save writes it out.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * onDestroy uses SAVING to decide whether to leave the loader alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load or, during a save, the loader wrapping the playlist, so
     * onDestroy and onStartCommand can reach whichever one is active.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent on the main thread and never reset in this class, so it stays
     * true for the rest of this instance's life; a new instance starts with false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Podcast39117_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast39117_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered inside this
        // app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // If saving, let the save finish...
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            // Cancel a load in progress
            if (loader.isPending() || loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Creates an intent that makes this service load the given playlist file
     * without any age limit.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Podcast39117_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 disables the age check in loadPlaylist, which only applies a positive
        // limit; without this extra the one-day default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
     * load leaves the status unchanged, so it stays LOADING as set by onHandleIntent; a failed one
     * ends as ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus errorStatus;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load runs, so a slow read does not add to the file's measured age.
                long whenLoadStarted = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // With a positive maxAge, a file that is too old (or from the future)
                    // is reported as "STALE" and not returned.
                    long fileAge = whenLoadStarted - loader.timestamp;
                    // For example, with the one-day default of 86,400,000 ms, a file stamped two
                    // days earlier has an age of 172,800,000 and is STALE, and one stamped 5,000
                    // ms in the future has an age of -5,000 and is also STALE.
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the persisted status instead of the instance field, so any component with a context
     * can call it while no service instance exists; it returns UNKNOWN until a status has been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file and mode as setStatus, so this sees what the service last committed.
        SharedPreferences prefs = context.getSharedPreferences(
                PREF_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field, which broadcastError and onDestroy read, and the preference that the
     * static helpers read; both must change together or the helpers and broadcasts would disagree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Store this in prefs so that other components can read it.
        // commit() writes synchronously, unlike apply().
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These three helpers compare the persisted status only, so they report the last state
     * written, whichever instance wrote it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Receivers learn the reason from the status extra, for example CANCELLED_LOADING or
     * ERROR_SAVING; a null filename or playlist ID is left out instead of being sent as null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles incoming intents in a background thread..
     *
     * @param intent the value passed to {@link android.content.Context#startService}.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the filename is checked, so pollers see LOADING as soon as the load
                // intent is handled, even if it then fails.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the one-day default, whereas createLoadIntent passes 0 to
                // turn the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel request while loading reports "cancelled" instead of the result.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null)
                {
                    if (loadedPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver that calls getCurrentPlaylist on
                        // this broadcast gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                // Set before the null check, so the no-playlist error path also passes through
                // EXPANDING before it ends as ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this expansion working on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id; // Kept for the error broadcasts
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; any other filename, including null,
                    // leaves the choice to the boolean extra, and a null one then ends in
                    // ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled)
                    {
                        // Cancelled before expanding started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                // The four arrays come from resource IDs in the intent extras and
                                // are passed together to addTracks.
                                String[] files = res.getStringArray(playlistFilesResId);
                                String[] titles = res.getStringArray(playlistTitlesResId);
                                String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes = res.getStringArray(playlistTrackTypesResId);
                                // Make all the other expander fields match the playlist...
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                                expandedPlaylist = null;
                        } else
                            expandedPlaylist = null;
                    }
                    // Checked after build because a cancel can arrive from the main thread during
                    // addTracks or build; a cancelled expansion is reported and never stored or
                    // saved.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs on the same worker thread, so the save finishes before the next
                            // queued intent is handled; a failed save broadcasts its own error
                            // after the EXPANDED broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action))
            {
                // Set before savePlaylist so that onDestroy leaves the loader alone even before
                // savePlaylist sets SAVING itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Succeeds only with a non-null playlist and a non-null, non-empty filename, and returns early
     * after the SAVED broadcast; a missing input or an IOException instead falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null))
        {
            if (!"".equals(filename))
            {
                setStatus(PlaylistStatus.SAVING);
                // The loader wraps the given playlist and writes it; assigning the field lets
                // onStartCommand reach the save as well.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null)
                {
                    try
                    {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist itself was written to the file; only the filename is sent
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Runs on the main thread for every start request before the intent is queued, which is why a
     * cancel can reach a load or expand still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag covers the gap before a loader or expander exists, for example an expand
            // intent that has not yet reached its cancelled check.
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null)
                expander.cancel();
            // The cancel intent is still passed to super and queued, so it later reaches
            // onHandleIntent, whose ACTION_CANCEL branch does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
