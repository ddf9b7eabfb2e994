/*
 * Runs playlist requests one at a time on the IntentService worker thread: it loads a playlist
 * from a file, expands the current playlist with tracks from string-array resources, or saves it
 * to a file. Each step writes a PlaylistStatus both to a field and to private SharedPreferences,
 * so other components can poll it through the static isLoading/isExpanding/isSaving helpers.
 * Results go out as local broadcasts, and successful loads and expansions also go to AudioService.
 * The static currentPlaylist links the steps: a load or expand replaces it, and expand and save
 * read it, so a load must come before an expand or save. Cancel intents are handled on arrival in
 * onStartCommand through the shared volatile fields.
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
 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so the
 * fields that both touch are volatile.
 */
public class Podcast39119_PlaylistManager extends IntentService
{
    private static final String tag = Podcast39119_PlaylistManager.class.getSimpleName();
    /**
     * Actions and broadcasts both start with this root, so getActionPrefix() matches every action
     * and broadcast name below.
     */
    private static final String root = "com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager";
    private static final String broadcastRoot = root + ".broadcast";
    private static final String actionRoot = root + ".action";
    /**
     * Extra keys use a separate root without the Podcast39119 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String extraRoot = "com.mivorio.dev453956.app1042916.PlaylistManager.extra";
    
    /**
     * This preferences file holds a single key, "STATUS", written by setStatus and read by
     * readStatus.
     */
    private static final String prefsName = "com.mivorio.dev453956.app1042916.Podcast39119.PlaylistManager";
    
    private static final String ACTION_LOAD = actionRoot + ".LOAD";
    private static final String ACTION_EXPAND = actionRoot + ".EXPAND";
    private static final String ACTION_SAVE = actionRoot + ".SAVE";
    private static final String ACTION_CANCEL = actionRoot + ".CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = broadcastRoot + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = broadcastRoot + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = broadcastRoot + ".PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastRoot + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = broadcastRoot + ".ERROR";

    private static final String EXTRA_FILENAME = extraRoot + ".FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = extraRoot + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = extraRoot + ".STATUS";
    private static final String EXTRA_PLAYLIST_ID = extraRoot + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = extraRoot + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = extraRoot + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = extraRoot + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = extraRoot + ".TRACK_TYPES_RES_ID";
    /**
     * The expand branch honours this flag only when the filename extra is not "".
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = extraRoot + ".SAVE_AFTER_EXPANDING";
    
    // Default maximum age before a loaded playlist is considered stale.
    private static final long defaultExpiry = DateUtils.DAY_IN_MILLIS;
    
    // Keep a reference to the current playlist so it can get expanded and/or saved.
    private static Playlist currentPlaylist;
    
    // Used to send local broadcast messages.
    private LocalBroadcastManager broadcastManager;
    
    // These are used to load and expand playlists.
    private volatile Playlist.PlaylistLoader plStore;
    /**
     * plStore is used for both loading and saving, and savePlaylist replaces it, which is why
     * onDestroy checks for SAVING before cancelling it.
     */
    private volatile Playlist.PlaylistExpander plExpander;
    
    /**
     * Set only by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * This is the in-memory copy of the stored status; broadcastError and the not-loaded broadcast
     * send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Podcast39119_PlaylistManager()
    {
        super(tag);
    }

    // Loads a playlist from the given file; returns null if it is stale or could not be read.
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist pl = null;
        plStore = new Playlist.PlaylistLoader();
        if (plStore != null)
        {
            try
            {
                long diff = 0;
                // now is taken before load() runs, so the time the load takes is not added to the
                // age.
                final long now = System.currentTimeMillis();

                plStore.load(this, filename);
                // If the loader was cancelled, no branch sets a status, so the status stays
                // LOADING and null is returned.
                if (!plStore.isCancelled() && !plStore.hasFailed())
                {
                    diff = now - plStore.timestamp;
                    // With maxAge 86,400,000 and a timestamp two hours old, diff is 7,200,000 and
                    // the playlist is FRESH. A timestamp in the future makes diff negative, so the
                    // playlist is STALE.
                    if ((maxAge <= 0) || ((diff >= 0) && (diff <= maxAge)))
                    {
                        pl = plStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent sets
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (plStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }
    
    /**
     * The result is root followed by a dot, so ACTION_LOAD and BROADCAST_ERROR, for example, both
     * start with it.
     */
    public static String getActionPrefix()
    {
        return root + ".";
    }

    /**
     * Replaces the shared playlist directly, without a status change, a broadcast or an
     * AudioService call.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    // Saves a playlist to the given file and broadcasts the result.
    private void savePlaylist(Playlist pl, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING.
        if ((pl != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing, and it replaces any loader left
            // over from an earlier load.
            plStore = new Playlist.PlaylistLoader(pl);
            if (plStore == null)
            {
                return;
            }
            try
            {
                plStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                // Broadcast that playlist was successfully saved.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        // Reached when the guard fails or save() throws IOException; the error broadcast carries
        // the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus ps)
    {
        status = ps;
        final SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("STATUS", ps.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the status stored by the last setStatus call; filename and playlist ID are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Something went wrong so broadcast the error message.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * True only while an expansion is in progress, as read from the stored status.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set before any intent is handled, because every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // If the service is stopping prematurely and loading or expanding has started 
        // cancel this operation now.
        if (status != PlaylistStatus.SAVING)
        {
            if ((plStore != null) && (plStore.isPending() || plStore.isRunning()))
            {
                plStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        // The expander is cancelled whatever the status is.
        if (plExpander != null)
        {
            if (plExpander.isPending() || plExpander.isRunning())
            {
                plExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Exactly one branch runs per intent, matched by its action; unknown actions do nothing.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                // Load a playlist from a file and set it as the system-wide playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is
                // absent. createLoadIntent() passes 0 to skip the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultExpiry);
                // A missing or empty filename is reported as ERROR_LOADING without trying to load.
                if ((filename != null) && !("".equals(filename)))
                {
                    final Playlist pl = loadPlaylist(filename, maxAge);

                    // If loading was cancelled, or an expansion was cancelled meanwhile, 
                    // report a cancelled load instead of success or failure.
                    if (cancelled || ((plStore != null) && plStore.isCancelled()) || ((plExpander != null) && plExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (pl != null)
                    {
                        // Broadcast that playlist has now been loaded.
                        if (pl != null)
                        {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a load succeeds; a stale or
                            // failed load leaves the earlier playlist in place.
                            currentPlaylist = pl;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // Something went wrong in loading the playlist so broadcast error message.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // broadcastError is given the filename even though it may be null, in which
                    // case it leaves the extra out.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else
                if (ACTION_EXPAND.equals(action))
                {
                    // Stored before anything is checked, so even a missing playlist is seen as
                    // EXPANDING until the error status is written.
                    setStatus(PlaylistStatus.EXPANDING);
                    
                    // Get parameters of the expand request.
                    final Playlist pl = currentPlaylist;
                    String playlistId = null;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filename = "";
                    boolean saveWhenDone = false;
                    
                    if (pl != null)
                    {
                        playlistId = pl.id;
                        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A missing filename extra gives null, which passes this check; if saving
                        // is also asked for, savePlaylist later rejects the null and reports
                        // ERROR_SAVING.
                        if (!("".equals(filename)))
                        {
                            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                            {
                                saveWhenDone = true;
                            }
                        }

                        Playlist plNew = null;

                        // A cancel that arrived before this point stops the request before any
                        // resources are read.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, pl.id);
                            return;
                        }
                        else
                        {
                            if (pl != null)
                            {
                                final Resources resources = getResources();
                                if (resources != null)
                                {
                                    plExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                                    if (plExpander != null)
                                    {
                                        // All four resource ID extras must be supplied, since a
                                        // missing one defaults to 0 and getStringArray(0) throws
                                        // Resources.NotFoundException.
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        // The expander starts from the current playlist's metadata,
                                        // and the resource arrays are passed to addTracks().
                                        plExpander.author = pl.author;
                                        plExpander.imageUrl = pl.imageUrl;
                                        plExpander.description = pl.description;
                                        plExpander.category = pl.category;
                                        // The new playlist keeps the old ID and name and copies
                                        // the author, image, description and category before the
                                        // tracks are added.
                                        plNew = plExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }

                        // Checked after addTracks() even when plNew exists, so a cancel during
                        // expansion discards the result.
                        if ((plExpander != null) && plExpander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        
                        if (plNew != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            
                            // As with loading, AudioService is told before currentPlaylist changes
                            // and before the broadcast goes out.
                            AudioService.onPlaylistExpanded(plNew);
                            
                            // Broadcast that playlist has now been expanded.
                            if (plNew != null)
                            {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later save
                                // writes the expanded version.
                                currentPlaylist = plNew;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, plNew.id);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                            if (saveWhenDone)
                            {
                                // Saving runs on the same worker thread and sets its own SAVING,
                                // then SAVED or ERROR_SAVING, over EXPANDED.
                                savePlaylist(plNew, filename);
                            }
                        }
                        else
                        {
                            // Reached when getResources() returned null, so no playlist was built.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            // Something went wrong so broadcast error message.
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        // There is no current playlist to expand.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // No playlist ID is available, so the error broadcast carries only the
                        // status.
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action))
                    {
                        // savePlaylist sets SAVING again; setting it here covers the time before
                        // that call.
                        setStatus(PlaylistStatus.SAVING);
                        // Save the current playlist to a file.
                        final Playlist pl = currentPlaylist;
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // A null currentPlaylist or a missing filename leads to ERROR_SAVING
                        // inside savePlaylist.
                        savePlaylist(pl, filename);
                    }
                    else
                        if (ACTION_CANCEL.equals(action))
                        {
                            // Cancel requests are handled in onStartCommand().
                        }
        }
    }

    // Handles cancel requests right away instead of queueing them for onHandleIntent().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This check runs on the main thread as the intent arrives, so it can reach a load or
        // expansion that the worker thread is running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            // Stop loading and expanding immediately.
            if (plStore != null)
            {
                // The loader's state is set directly, while the expander is stopped through
                // cancel().
                plStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (plExpander != null)
            {
                plExpander.cancel();
            }

            // Calls onDestroy().
            stopSelf();
        }
        // The intent is still passed to the superclass, which queues cancel intents for
        // onHandleIntent as well as other requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load request for this service with maxAge 0, so loadPlaylist accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39119_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
