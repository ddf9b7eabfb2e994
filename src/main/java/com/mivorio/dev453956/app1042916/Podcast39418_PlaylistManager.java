/*
 * Runs playlist work on the IntentService worker thread, one queued Intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the static current
 * playlist back to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers such as isLoading can read it from any ContextWrapper
 * without a service instance. Results go out as local broadcasts carrying the file name, the
 * playlist id or the status name. EXPAND and SAVE work on the playlist that an earlier LOAD or
 * setCurrentPlaylist stored, and a CANCEL Intent is acted on in onStartCommand, before the queue
 * reaches it.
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

public class Podcast39418_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
	 * main thread; it mirrors the value last stored under STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL Intent on the main thread and read by onHandleIntent on the worker thread;
	 * nothing in this class sets it back to false, so it stays set for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader and expander of the running request are kept in fields so that onStartCommand and
	 * onDestroy can mark them cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance: LOAD and EXPAND replace it, SAVE and EXPAND read
	 * it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Podcast39418_PlaylistManager() {
		super("Podcast39418_PlaylistManager");
	}

	// creates an Intent that can be used to load a playlist file
	static Intent createLoadIntent(Context p_ctx, String p_filename) {
		Intent l_intent = new Intent("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.LOAD",
			null, p_ctx, Podcast39418_PlaylistManager.class);
		l_intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", p_filename);
		// A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded by
		// this Intent is used however old it is; without this extra, onHandleIntent would use one
		// day.
		l_intent.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return l_intent;
	}

	// loads a playlist file
	private Playlist loadPlaylist(String p_filename, long p_max_age_millisecs) {
		// A new loader is published in the field before loading starts, so a CANCEL that arrives
		// mid-load marks this loader rather than an earlier one.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// current time, used to compute the age of the playlist
				long t_timestamp = System.currentTimeMillis();
				loader.load(this, p_filename);
				// only try to read playlist if it has not been cancelled or failed to
				// load previously
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check age of playlist
					long t_age = t_timestamp - loader.timestamp;
					// Example: with a one-day max age of 86,400,000 ms and a file stamped two days
					// before now, t_age is 172,800,000, so the status is STALE and null is
					// returned; a timestamp later than now gives a negative age and is STALE too.
					if (p_max_age_millisecs > 0 && (t_age < 0 || t_age > p_max_age_millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// read playlist file
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null means stale, failed, missing or cancelled; a cancelled load leaves the status at
		// LOADING here, and onHandleIntent then reports CANCELLED_LOADING.
		return result;
	}

	// return current status
	static PlaylistStatus getStatus(ContextWrapper p_cw) {
		// Falls back to UNKNOWN when the key is absent, for instance before any request has run;
		// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
		// constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences t_prefs = p_cw.getSharedPreferences(
			"com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager", Context.MODE_PRIVATE);
		if (t_prefs != null && t_prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(t_prefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPackagePrefix() {
		// The action and broadcast names of this class start with this text; the extra keys use a
		// different prefix.
		return "com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.";
	}

	private void savePlaylist(Playlist p_playlist, String p_filename) {
		// A null playlist, or a null or empty name, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (p_playlist != null && p_filename != null && !"".equals(p_filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p_playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, p_filename);
				// Only a save that returns without an IOException reaches SAVED and the
				// PLAYLIST_SAVED broadcast; the return keeps the error path below from running.
				setStatus(PlaylistStatus.SAVED);
				Intent l_notification = new Intent();
				l_notification.setAction("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.broadcast.PLAYLIST_SAVED");
				l_notification.addCategory(Intent.CATEGORY_DEFAULT);
				l_notification.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", p_filename);
				broadcastManager.sendBroadcast(l_notification);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(p_filename, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel a running load unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && loader != null
			&& (loader.isRunning() || loader.isPending())) {
			// This is skipped while SAVING, so stopping the service during a save leaves the
			// loader's state alone; the expander is cancelled whatever the status.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent p_intent) {
		if (p_intent != null) {
			final String action = p_intent.getAction();
			if ("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String l_filename = p_intent.getStringExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME");
				// Without the extra, the max age defaults to one day; createLoadIntent always
				// sends 0, which disables the check.
				long t_max_age_millisecs = p_intent.getLongExtra(
					"com.mivorio.dev453956.app1042916.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty name never reaches loadPlaylist and is reported as
				// ERROR_LOADING.
				if (l_filename != null && !"".equals(l_filename)) {
					final Playlist playlist = loadPlaylist(l_filename,
						t_max_age_millisecs);
					// only broadcast result if cancel wasn't called and neither loader
					// nor expander was cancelled
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						// A null playlist here means stale, failed or missing, and
						// PLAYLIST_NOT_LOADED carries the status name so receivers can tell which.
						if (playlist != null) {
							if (playlist != null) {
								Intent l_notification = new Intent();
								l_notification.setAction(
									"com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.broadcast.PLAYLIST_LOADED");
								l_notification.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the static current one before the
								// broadcast, so receivers that call getCurrentPlaylist see it.
								Podcast39418_PlaylistManager.currentPlaylist = playlist;
								l_notification.putExtra(
									"com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", l_filename);
								l_notification.putExtra(
									"com.mivorio.dev453956.app1042916.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(l_notification);
							}
						} else {
							Intent l_notification = new Intent();
							l_notification.setAction(
								"com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							l_notification.addCategory(Intent.CATEGORY_DEFAULT);
							l_notification.putExtra(
								"com.mivorio.dev453956.app1042916.PlaylistManager.extra.STATUS", status.name());
							l_notification.putExtra(
								"com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", l_filename);
							broadcastManager.sendBroadcast(l_notification);
						}
					} else {
						// Reached when CANCEL arrived at any earlier point, even before this
						// request, because the flag stays set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(l_filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(l_filename, null);
				}
			} else if ("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it ends at ERROR_EXPANDING and sends no id.
				Playlist rootPlaylist = Podcast39418_PlaylistManager.currentPlaylist;
				if (rootPlaylist != null) {
					// keep root playlist's id for the broadcasts below
					String rootPlaylistId = rootPlaylist.id;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// read by these ids below and handed to the expander together.
					int l_files_res_id = p_intent.getIntExtra(
						"com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILES_RES_ID", 0);
					int l_titles_res_id = p_intent.getIntExtra(
						"com.mivorio.dev453956.app1042916.PlaylistManager.extra.TITLES_RES_ID", 0);
					int l_descriptions_res_id = p_intent.getIntExtra(
						"com.mivorio.dev453956.app1042916.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int t_track_types_res_id = p_intent.getIntExtra(
						"com.mivorio.dev453956.app1042916.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String l_filename = p_intent.getStringExtra(
						"com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME");
					boolean l_save_after_expanding = false;
					// A null name passes this test and can still turn saving on; savePlaylist then
					// rejects it with ERROR_SAVING.
					if (!"".equals(l_filename)) {
						l_save_after_expanding = p_intent.getBooleanExtra(
							"com.mivorio.dev453956.app1042916.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					Playlist expandedPlaylist = null;
					// A cancel seen before expanding skips the expander entirely and returns
					// before the checks below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylist.id);
						return;
					} else {
						if (rootPlaylist != null) {
							Resources t_res = getResources();
							if (t_res != null) {
								expander = new Playlist.PlaylistExpander(rootPlaylist.id,
									rootPlaylist.name);
								if (expander != null) {
									String[] files = t_res.getStringArray(l_files_res_id);
									String[] titles = t_res.getStringArray(l_titles_res_id);
									String[] descriptions = t_res.getStringArray(l_descriptions_res_id);
									String[] track_types = t_res.getStringArray(t_track_types_res_id);
									// Copies the root playlist's metadata, so the built playlist
									// keeps the same author, image, description and category.
									expander.author = rootPlaylist.author;
									expander.imageUrl = rootPlaylist.imageUrl;
									expander.description = rootPlaylist.description;
									expander.category = rootPlaylist.category;
									// expand the playlist
									expandedPlaylist = expander.addTracks(files, titles,
										descriptions, track_types).build();
								}
							}
						}
					}
					// report cancellation if the expander was cancelled meanwhile
					if (expander != null && expander.isCancelled()) {
						// The expander can be cancelled from onStartCommand or onDestroy while
						// addTracks runs, and that case takes precedence over a built result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rootPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also becomes currentPlaylist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// expanded playlist is now the new root playlist
							Intent l_notification = new Intent();
							l_notification.setAction(
								"com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							l_notification.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast39418_PlaylistManager.currentPlaylist = expandedPlaylist;
							l_notification.putExtra(
								"com.mivorio.dev453956.app1042916.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
							broadcastManager.sendBroadcast(l_notification);
						}
						// Saving runs only after the expanded broadcast, and only when the Intent
						// asked for it.
						if (l_save_after_expanding) {
							savePlaylist(expandedPlaylist, l_filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, rootPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and then ends at SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Podcast39418_PlaylistManager.currentPlaylist, p_intent
					.getStringExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent p_intent, int p_flags, int p_startId) {
		if (p_intent != null) {
			final String action = p_intent.getAction();
			if ("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread as soon as CANCEL is delivered, ahead of queued work, so
				// a running load or expansion can be flagged; the super call still queues the
				// Intent, and onHandleIntent then ignores it.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which applies its own cancel checks to
				// whatever loader or expander is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(p_intent, p_flags, p_startId);
	}

	private void setStatus(PlaylistStatus p_status) {
		status = p_status;
		SharedPreferences t_prefs = getSharedPreferences(
			"com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager", Context.MODE_PRIVATE);
		if (t_prefs != null) {
			SharedPreferences.Editor t_prefs_ed = t_prefs.edit();
			if (t_prefs_ed != null) {
				t_prefs_ed.putString("STATUS", p_status.name());
				// commit writes synchronously, so the new status is stored before the next step or
				// broadcast.
				t_prefs_ed.commit();
			}
		}
	}

	private void broadcastError(String p_filename, String p_playlistId) {
		Intent l_notification = new Intent();
		l_notification.setAction("com.mivorio.dev453956.app1042916.Podcast39418.PlaylistManager.broadcast.ERROR");
		l_notification.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra always carries the current status; file name and playlist id are added
		// only when non-null, so receivers must handle their absence.
		l_notification.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.STATUS", status.name());
		if (p_filename != null) {
			l_notification.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.FILENAME", p_filename);
		}
		if (p_playlistId != null) {
			l_notification.putExtra("com.mivorio.dev453956.app1042916.PlaylistManager.extra.PLAYLIST_ID", p_playlistId);
		}
		broadcastManager.sendBroadcast(l_notification);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p_playlist) {
		currentPlaylist = p_playlist;
	}

	// returns true if a playlist is currently being expanded
	static boolean isExpanding(ContextWrapper p_cw) {
		return getStatus(p_cw) == PlaylistStatus.EXPANDING;
	}

	// returns true if a playlist is currently being loaded or expanded
	static boolean isLoading(ContextWrapper p_cw) {
		PlaylistStatus status = getStatus(p_cw);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	// returns true if a playlist is currently being saved or expanded
	static boolean isSaving(ContextWrapper p_cw) {
		PlaylistStatus status = getStatus(p_cw);
		// EXPANDING counts here as well as in isLoading, because an expansion can end in a save.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
}
