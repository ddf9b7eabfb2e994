/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist. Each job is
 * requested by an intent carrying one of the ACTION_ constants and reported through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so other components can query progress through the static helpers. The
 * playlist being worked on lives in a static field that load and expand replace on success.
 * Cancellation arrives through onStartCommand on the main thread, which flags the service and the
 * active loader or expander; the worker checks these after each step.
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

public class Podcast39118_PlaylistManager extends IntentService
{
  /**
   * Written on the main thread by a cancel intent and read on the worker thread, hence volatile.
   * Nothing in this class clears it, so later load and expand intents handled by the same instance
   * take their cancellation paths.
   */
  private volatile boolean cancelled;
  static private final String ACTION_PREFIX = "com.mivorio.dev453956.app1042916.Podcast39118.PlaylistManager.";
  static private final String EXTRA_PREFIX = "com.mivorio.dev453956.app1042916.PlaylistManager.";
  static private final String PREFS_NAME = "com.mivorio.dev453956.app1042916.Podcast39118.PlaylistManager";
  /**
   * Mirrors the last value passed to setStatus; the broadcasts read it to fill STATUS_EXTRA.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  /**
   * Static, so it is shared by every instance and the static accessors and outlives a destroyed
   * service instance.
   */
  static private Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  static public final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static public final String PREF_STATUS = "STATUS";
  static public final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static public final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static public final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  static public final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  static public final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static public final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static public final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
  static public final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
  static public final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
  static public final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static public final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static public final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static public final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static public final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static public final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  static public final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  public Podcast39118_PlaylistManager()
  {
    super("Podcast39118_PlaylistManager");
  }
  
  /**
   * Passes 0 as the maximum age, which loadPlaylist treats as no freshness check; this overrides
   * the one-day default that onHandleIntent applies when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast39118_PlaylistManager.class);
    intent.putExtra(FILENAME_EXTRA, filename);
    intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
    return intent;
  }  

  /**
   * Returns the new playlist only when loading succeeded and passed the age check. Every other
   * outcome returns null after setStatus has recorded why, except cancellation.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs)
  {
    Playlist newPlaylist = null;
    // Stored in the field before load starts so that onStartCommand and onDestroy can mark this
    // loader cancelled while it runs.
    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null)
    {
      // Get the time when we started to load the playlist. If maxAgeMilliSecs > 0
      // we will check the age of the loaded data and return null with an
      // appropriate status if it is older than maxAgeMilliSecs specifies.
      long now = System.currentTimeMillis();
      try
      {
        playlistLoader.load(this, filename);
        // On cancellation this returns null and leaves the status untouched. The status is then
        // still LOADING, as set by the caller. A failure without an exception ends as ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
        {
          // We're not cancelled so try to return a playlist if freshness
          // checks are OK.
          long ageMilliSecs = now - playlistLoader.timestamp;
          // With a zero or negative maximum any age is accepted. Otherwise a one-day limit of
          // 86,400,000 ms rejects data stamped 90,000,000 ms before now as STALE, and a timestamp
          // later than now gives a negative age, which is also STALE.
          if ((maxAgeMilliSecs <= 0) || ((ageMilliSecs >= 0) && (ageMilliSecs <= maxAgeMilliSecs)))
          {
            // Create the playlist and hand it to the audio service.
            newPlaylist = playlistLoader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);            
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (playlistLoader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        // This catch must precede the IOException catch because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return newPlaylist;
  }  
  
  /**
   * Reads the status persisted by setStatus, so it works from any component without a service
   * instance and returns UNKNOWN if no status was ever stored. valueOf expects a constant name,
   * which is what setStatus writes.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(PREF_STATUS))
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return (getStatus(context) == PlaylistStatus.EXPANDING);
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
  
  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Lets callers supply the playlist that ACTION_EXPAND expands and ACTION_SAVE writes.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is skipped while the status is SAVING, so a loader created by savePlaylist is not
    // marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && 
        (playlistLoader.isPending() || playlistLoader.isRunning()))
    {
      playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    
    if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        // Set before the filename is checked, so isLoadingOrExpanding reports true for the whole
        // load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // The one-day default applies only when the extra is absent.
        final long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DateUtils.DAY_IN_MILLIS);
        // A null filename leads to an error broadcast with no filename extra, because
        // broadcastError only adds non-null values.
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          // Cancellation is tested only after loading returns. A load that finished, set FRESH and
          // notified AudioService still ends as CANCELLED_LOADING if a cancel arrived, and
          // currentPlaylist then stays unchanged.
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
          // If the service was cancelled, or the loader exists and is cancelled,
          // or the expander exists and is cancelled, we need to report the
          // cancellation.
          if (cancelled || 
            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
            ((playlistExpander != null) && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            if (newPlaylist != null)
            {
              if (newPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                  loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Set the current playlist the service will be using.
                  currentPlaylist = newPlaylist;
                  loadedIntent.putExtra(FILENAME_EXTRA, filename);
                  loadedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
            }
            else
            {
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The reason is one of STALE, NOT_FOUND or ERROR_LOADING.
              notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
              notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        // Status is set first so isExpanding and isSavingOrExpanding report true while the tracks
        // are built.
        setStatus(PlaylistStatus.EXPANDING);

        // We must have a current playlist in order to expand it.
        final Playlist oldPlaylist = currentPlaylist;
        if (oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        else
        {
          Playlist expandedPlaylist = null;

          String oldPlaylistId = oldPlaylist.id;
          // Each resource id defaults to 0 when its extra is absent. Resources.getStringArray
          // throws for an id that does not exist, so callers must supply all four.
          int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
          int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
          int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
          int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
          final String filename = intent.getStringExtra(FILENAME_EXTRA);
          // An empty filename turns saving off. A null filename passes this test, and savePlaylist
          // then reports ERROR_SAVING.
          final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
          // Checked before any resources are read, so a cancel that arrived earlier skips building
          // entirely.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);        
            return;
          }
          else
          {
            final Resources res = getResources();
            if (res != null)
            {
              // Kept in the field so onStartCommand and onDestroy can cancel it while tracks are
              // added. The old id and name go to the constructor, and the remaining metadata is
              // copied below.
              playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
              if (playlistExpander != null)
              {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                playlistExpander.author = oldPlaylist.author;
                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                playlistExpander.description = oldPlaylist.description;
                playlistExpander.category = oldPlaylist.category;
                expandedPlaylist = (((playlistExpander.addTracks(files, titles, descriptions, trackTypes).build())));
              }
            }
          }
          
          // Cancellation is tested before the null result, so a cancelled expansion reports
          // CANCELLED_EXPANDING even when build returned nothing.
          if ((playlistExpander != null) && playlistExpander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, oldPlaylistId);
          }
          else
          {
            // We successfully created a new Playlist based on the old Playlist.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set the current playlist the service will be using.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            
            // The save runs after the EXPANDED broadcast, moving the status on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(FILENAME_EXTRA);
        // Writes whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it is null
        // or the filename is blank.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand.
      }
    }
  }
  
  /**
   * Wraps the playlist in a new loader and stores it in playlistLoader, replacing any loader left
   * from a load. Because the status is SAVING, onDestroy leaves it alone, and the SAVED broadcast
   * is sent only when save returns without an IOException.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if ((playlist == null) || (filename == null) || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {      
      setStatus(PlaylistStatus.SAVING);
      playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (playlistLoader != null)
      {
        try
        {
          playlistLoader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(FILENAME_EXTRA, filename);
          broadcastManager.sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Updates the field, which broadcastError reads, and the preference, which getStatus reads.
   * commit writes synchronously on the worker thread, so the stored status is current before any
   * following broadcast goes out.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Takes STATUS_EXTRA from the current status, so callers set the failure status first. The
   * filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(STATUS_EXTRA, status.name());
    if (filename != null)
      errorIntent.putExtra(FILENAME_EXTRA, filename);
    if (playlistID != null)
      errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
    broadcastManager.sendBroadcast(errorIntent);  
  }
  
  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
   * expander while an earlier intent is still inside onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        cancelled = true;
        if (playlistLoader != null)
          playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (playlistExpander != null)
          playlistExpander.cancel();
        stopSelf();
      }
    }
    
    // The superclass queues every intent, including cancel intents, for onHandleIntent, where a
    // cancel does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
