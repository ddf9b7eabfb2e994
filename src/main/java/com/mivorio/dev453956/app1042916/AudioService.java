/*
 * Plays one playlist at a time through a single reused MediaPlayer. Commands, player callbacks and
 * the position ticker all run on the main looper. onCreate binds AudioCacheService, and until that
 * binding answers, start commands are parked in waitingCommand. A PLAY for a playlist that is not
 * held is also parked while its PendingIntent asks a manager to load it; onPlaylistLoaded then
 * replays it. play() resets the player and prepares it asynchronously, and onPrepared seeks to the
 * kept progress and starts. State changes go out as STATE_CHANGED broadcasts and drive the
 * notification.
 */
package com.mivorio.dev453956.app1042916;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The audio player service. It plays the items of a playlist with a MediaPlayer: remote items from
 * AudioCacheService's file when the cache holds one, else from their address; assets and resources
 * directly. The screens bind to it (START) and start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT;
 * it answers with local broadcasts. Each item's position is kept as its progress in the cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState
    {
        /**
         * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused count as
         * active.
         */
        Playing, Paused, Stopped, Preparing
    }

    private static final String PREFIX = "com.mivorio.dev453956.app1042916.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_FILE = PREFIX + "extra.FILE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Milliseconds between two POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The running instance, or null; the managers call the hooks below on their worker threads. */
    private static volatile AudioService runningInstance;

    /** The player type of the screens that drive the service (2: podcast); sent with STATE_CHANGED. */
    public int playerType;
    /** The playlist index of the current item, -1 when there is none. */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    /**
     * Every method copies this field into a local before use, so a null check and the calls after
     * it see the same object even if it is replaced meanwhile.
     */
    private volatile Playlist playlist;
    /** The item being played, paused or last stopped; AudioItem.empty() when there is none. */
    private AudioItem currentItem = AudioItem.empty();
    /** The TITLE of a PLAY intent, the now-playing text until its playlist is loaded. */
    private String title;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next reset, completion or error. getPosition,
     * getDuration, seekTo and saving on stop rely on it, because calling those on an unprepared
     * MediaPlayer is an invalid-state error.
     */
    private boolean prepared;
    /**
     * Set when the data source is the cache file. Every play clears it; stop does not, which is
     * why isPlayingFromCache also checks isActive.
     */
    private boolean fromCache;
    /** Where the item being prepared starts, in ms. */
    private int startPosition;
    private AudioCacheService cacheService;
    /** True from binding the cache service until its connection answers; commands wait meanwhile. */
    private boolean cacheConnecting;
    /** A command that waits for the cache service or for its playlist to be loaded. */
    private Intent waitingCommand;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Any binder other than ServiceBinder leaves cacheService null. Playback then always
            // uses the uri, and no progress is kept.
            if (binder instanceof ServiceBinder)
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            // The flag is cleared before replaying, so commands that arrive later run at once. The
            // parked command is taken out before it runs, so it runs only once.
            cacheConnecting = false;
            Intent command = waitingCommand;
            waitingCommand = null;
            if (command != null)
                handleCommand(command);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Until a new connection, progress is no longer kept and items are no longer played
            // from the cache.
            cacheService = null;
        }
    };

    /** Sends the current position while playing, and keeps it as the item's progress. */
    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run()
        {
            // The ticker ends itself once the state leaves Playing; start() posts it again.
            if (state == PlaybackState.Playing)
            {
                // The position is in ms and is saved every tick, so a kill loses at most about one
                // interval of progress.
                int position = player.getCurrentPosition();
                saveProgress(position);
                broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                        .putExtra(EXTRA_SEEK_POSITION, position).putExtra(EXTRA_FILE, currentItem.uri));
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        runningInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        Intent cacheIntent = new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class);
        // bindService returns false when the service cannot be bound. cacheConnecting then stays
        // false, and commands run at once without a cache.
        cacheConnecting = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        runningInstance = null;
        // This drops the ticker and any pending onPlaylistLoaded or onPlaylistExpanded runnables.
        handler.removeCallbacksAndMessages(null);
        if (player != null)
        {
            // Only a prepared player has a position worth keeping.
            if (prepared)
                saveProgress(player.getCurrentPosition());
            player.release();
            player = null;
        }
        unbindService(cacheConnection);
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A bind without the extra keeps the current player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Only one command is parked: a later start overwrites an earlier one, so only the last
        // command sent during the connection runs.
        if (cacheConnecting)
            waitingCommand = intent;
        else
            handleCommand(intent);
        // Not sticky, so the system never restarts the service with a null intent, and
        // handleCommand never sees one.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent)
    {
        String action = intent.getAction();
        // Any command may change the player type; a missing extra keeps it.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action))
        {
            if (intent.hasExtra(EXTRA_TITLE))
                title = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist playlist = this.playlist;
            // A PLAY without an id always uses the playlist held. A PLAY with an id plays at once
            // only when that id is the held playlist's; while playlist a is held, a PLAY for b
            // goes to the manager.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
            {
                // Not in memory: the manager loads it and hands it over through onPlaylistLoaded.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                        // The command is parked only after send succeeds. A canceled
                        // PendingIntent, or no load intent at all, drops the PLAY.
                        waitingCommand = intent;
                    } catch (PendingIntent.CanceledException e)
                    {
                        e.printStackTrace();
                    }
                }
                return;
            }
            // Missing extras give -1 for both, which play() reads as: pick an item itself and
            // start from the kept progress.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getIntExtra(EXTRA_SEEK_TO, -1));
        } else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && (playlist != null))
        {
            // Without a playlist, PREVIOUS and NEXT do nothing.
            if (ACTION_PREVIOUS.equals(action))
                playlist.previous();
            else
                playlist.advance(Playlist.AdvanceMode.MANUAL);
            // Passing -1 makes the newly chosen item start from its kept progress.
            play(playlist.getCurrentIndex(), -1);
        }
    }

    /**
     * Plays the playlist's item at index from seekTo ms, or from its kept progress when seekTo is
     * -1. The current item, playing or paused, goes on where it is. An index out of range resumes
     * a paused item, or else plays the playlist's current item or its first.
     */
    private void play(int index, int seekTo)
    {
        Playlist playlist = this.playlist;
        if (playlist == null)
            return;
        // An invalid index while paused resumes the paused item. Otherwise the playlist's cursor
        // is used if valid, else item 0; with index -1, state Stopped and cursor 3, item 3 plays.
        if (!playlist.isValidIndex(index))
        {
            if (state == PlaybackState.Paused)
            {
                start();
                return;
            }
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        playlist.setCurrentIndex(index);
        // The same track, already prepared and active, is not prepared again. It is only moved
        // when a seek is asked for, then started or kept playing.
        if (prepared && item.isSameTrack(currentItem) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)))
        {
            currentIndex = index;
            if (seekTo >= 0)
                seekTo(seekTo);
            start();
            return;
        }

        // The outgoing item's position must be saved before currentItem is replaced, because
        // saveProgress writes under currentItem's uri.
        if (prepared)
            saveProgress(player.getCurrentPosition());
        // Both index and identity count, so the same track at another index still sends
        // TRACK_CHANGED.
        boolean trackChanged = (index != currentIndex) || !item.isSameTrack(currentItem);
        currentIndex = index;
        currentItem = item;
        // Start point: 0 for live streams, an explicit seek when given, else the cached progress,
        // or 0 without a cache service.
        if (item.isLiveStream())
            startPosition = 0;
        else if (seekTo >= 0)
            startPosition = seekTo;
        else
            startPosition = (cacheService != null) ? cacheService.getProgress(item.uri) : 0;
        // These flags are cleared before the reset, so readers such as getPosition never touch the
        // player while it is idle.
        prepared = false;
        fromCache = false;
        // The player is created once and then reused. reset returns it to the idle state, the only
        // state in which setDataSource is allowed.
        if (player == null)
        {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else
            player.reset();
        // The now-playing text is announced on every play, because getNowPlayingTitle switches to
        // the new item even when the index stays the same.
        if (trackChanged)
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        try
        {
            if (item.isAsset() || item.isResource())
            {
                AssetFileDescriptor file;
                // Assets are read from playlist.audioFolder when it is set, so folder f and uri
                // ep.mp3 open f/ep.mp3. Resources are looked up by name in raw; an unknown name
                // yields id 0, whose open throws a RuntimeException that is caught below and leads
                // to fail().
                if (item.isAsset())
                    file = getAssets().openFd(TextUtils.isEmpty(playlist.audioFolder) ? item.uri : playlist.audioFolder + "/" + item.uri);
                else
                    file = getResources().openRawResourceFd(getResources().getIdentifier(item.uri, "raw", getPackageName()));
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player holds its own reference to the data, so the descriptor can be closed
                // as soon as setDataSource returns.
                file.close();
            } else if ((cacheService != null) && cacheService.isAvailable(item.uri))
            {
                // A file available in the cache wins over the remote address.
                fromCache = true;
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else
                player.setDataSource(item.uri);
            player.prepareAsync();
            // Preparing is set only after prepareAsync succeeds, so a failure before it goes
            // straight to fail() without a Preparing broadcast.
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e)
        {
            e.printStackTrace();
            fail();
        }
    }

    private void start()
    {
        // Callers reach this only with a prepared player: through onPrepared, the same-track
        // branch, or a Paused state that only pause() sets after Playing.
        player.start();
        setState(PlaybackState.Playing);
        // The pending ticker is removed before posting, so repeated starts never run two ticker
        // chains at once.
        handler.removeCallbacks(positionTicker);
        handler.post(positionTicker);
    }

    private void pause()
    {
        // PAUSE in any other state is ignored, so it does not interrupt a player that is still
        // preparing.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            saveProgress(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        // A PLAY still waiting for its playlist is dropped, so a later onPlaylistLoaded hands the
        // playlist over instead of playing it.
        waitingCommand = null;
        if (player != null)
        {
            if (prepared)
                saveProgress(player.getCurrentPosition());
            player.reset();
        }
        prepared = false;
        setState(PlaybackState.Stopped);
        // This ends the started service. While screens are still bound, it stays alive.
        stopSelf();
    }

    /** Sends ERROR with a message that names the item, and stops. */
    private void fail()
    {
        // The error text names the title, or the uri when there is no title.
        String name = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_player_error, name)));
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // A kept progress of 0 starts from the beginning without a seek.
        if (startPosition > 0)
            mp.seekTo(startPosition);
        start();
    }

    /** A finished item starts at 0 next time; the playlist's repeat and shuffle modes pick what follows. */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // currentItem is still the finished item here, so its kept progress becomes 0.
        saveProgress(0);
        prepared = false;
        Playlist playlist = this.playlist;
        if (playlist == null)
        {
            stop();
            return;
        }
        // The cursor is set back to the item that just finished, so advance moves on from it and
        // not from wherever the cursor was left.
        playlist.setCurrentIndex(currentIndex);
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        // Passing 0 starts the next item from its beginning, not from its kept progress. An
        // invalid index, meaning the end with no repeat, stops the service.
        if (playlist.isValidIndex(playlist.getCurrentIndex()))
            play(playlist.getCurrentIndex(), 0);
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        prepared = false;
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void saveProgress(int position)
    {
        // No progress is kept for live streams, for the empty item, or without the cache service.
        if ((cacheService != null) && (currentItem.uri != null) && !currentItem.isLiveStream())
            cacheService.setProgress(currentItem.uri, position);
    }

    private void setState(PlaybackState state)
    {
        this.state = state;
        Playlist playlist = this.playlist;
        // The state is mirrored into the playlist so code holding only the playlist can read it.
        if (playlist != null)
            playlist.playbackState = state;
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType).putExtra(EXTRA_CURRENT_ITEM, currentItem));
        // Every state change refreshes or removes the notification.
        updateNotification();
    }

    private static Intent broadcast(String action)
    {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** In the foreground while preparing or playing; a paused player keeps its notification. */
    private void updateNotification()
    {
        // Stopped removes the notification together with the foreground state.
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing))
            startForeground(R.id.audio_player_notification, buildNotification());
        else if (state == PlaybackState.Paused)
        {
            // stopForeground(false) leaves the notification up, and notify then swaps in the pause
            // icon.
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else
            stopForeground(true);
    }

    /** The now-playing title; a tap opens the list screen of the playlist's module. */
    private android.app.Notification buildNotification()
    {
        Playlist playlist = this.playlist;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingTitle())
                .setContentText((playlist != null) ? playlist.name : null)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if ((playlist != null) && !TextUtils.isEmpty(playlist.classNameHint))
        {
            // classNameHint is a simple class name resolved in this service's package: a hint X
            // opens the activity package + ".X".
            Intent intent = new Intent().setClassName(this, AudioService.class.getPackage().getName() + "." + playlist.classNameHint)
                    .putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    /** Brings the notification up to date with the playlist and item; false takes it away. */
    public void updateSession(boolean active)
    {
        // A true argument refreshes the notification only while playing or paused; while preparing
        // or stopped, nothing changes.
        if (!active)
            stopForeground(true);
        else if (isActive())
            updateNotification();
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** Takes a playlist; the current item keeps playing and currentIndex follows it into the new list. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The player is not touched, and currentIndex takes whatever indexOf reports for the
        // current item in the new list.
        currentIndex = (playlist != null) ? playlist.indexOf(currentItem) : -1;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingTitle()
    {
        // Before any item has been set, the uri is null, and the TITLE of the last PLAY intent is
        // shown instead.
        return (currentItem.uri != null) ? currentItem.title : title;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public int getPlayerType()
    {
        return playerType;
    }

    /** In ms, -1 when no item is prepared. */
    public int getPosition()
    {
        // -1 lets callers tell "nothing prepared" apart from position 0.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, 0 when no item is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : 0;
    }

    /** Moves the current item to ms, now or once it is prepared, and keeps that as its progress. */
    public void seekTo(int ms)
    {
        // Before preparation, the value becomes startPosition, which onPrepared seeks to.
        if (prepared)
            player.seekTo(ms);
        else
            startPosition = ms;
        // The target is saved at once, so the item resumes there even if playback stops before the
        // next tick.
        saveProgress(ms);
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    /** Playing or paused. */
    public boolean isActive()
    {
        return isPlaying() || isPaused();
    }

    /** Idle: neither preparing, playing nor paused. */
    public boolean isReady()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlayingFromCache()
    {
        // fromCache survives a stop, so only an active player counts as playing from the cache.
        return isActive() && fromCache;
    }

    /** Playing or paused from a remote address rather than the cache. */
    public boolean isStreaming()
    {
        return isActive() && !fromCache && currentItem.isRemote();
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        Playlist playlist = this.playlist;
        // Without a playlist the mode reads as SEQUENTIAL; setRepeatMode below is then ignored.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        Playlist playlist = this.playlist;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    /** A manager loaded a playlist: a PLAY waiting for it plays now, else it is handed over. */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        // runningInstance is read once, because it may become null on the main thread at any time.
        final AudioService service = runningInstance;
        if ((service != null) && (playlist != null))
        {
            // The work is posted to the main looper, so the playlist is taken on the same thread
            // that handles commands.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent command = service.waitingCommand;
                    // The ids must match. setPlaylist runs before the replay, so handleCommand
                    // finds playlist.id equal and plays instead of asking for the load again.
                    if ((command != null) && TextUtils.equals(playlist.id, command.getStringExtra(EXTRA_PLAYLIST_ID)))
                    {
                        service.waitingCommand = null;
                        service.setPlaylist(playlist);
                        service.handleCommand(command);
                    } else
                        service.handOver(playlist);
                }
            });
        }
    }

    /**
     * The managers pass the playlist as it was before the expansion, and make the expanded one
     * current right after; the screens hand that to the player. So the player keeps its item: it
     * only takes the passed object when that holds the item it plays.
     */
    static void onPlaylistExpanded(final Playlist playlist)
    {
        final AudioService service = runningInstance;
        if ((service != null) && (playlist != null))
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Unlike onPlaylistLoaded, a waiting PLAY is never replayed here.
                    service.handOver(playlist);
                }
            });
        }
    }

    /**
     * Gives the player the new object of the playlist it plays, with the cursor on the track it
     * is on. A player on another playlist, or one whose item the new object lacks while it plays
     * or pauses, keeps what it has.
     */
    private void handOver(Playlist newPlaylist)
    {
        Playlist oldPlaylist = playlist;
        // A playlist that is not the same one as held is ignored, so a load for another screen
        // never replaces what is playing.
        if (newPlaylist.isSamePlaylist(oldPlaylist))
        {
            // The cursor and currentIndex follow the item: one playing at 4 that sits at 5 in the
            // new object leaves both at 5. If the item is missing, an active player keeps the old
            // object, while an idle one takes the new object with its cursor unchanged.
            int index = newPlaylist.indexOf(currentItem);
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
            else if (isActive())
                return;
            // The state is copied first so the new object reports the same playback state as the
            // old one.
            newPlaylist.playbackState = state;
            setPlaylist(newPlaylist);
        }
    }
}
