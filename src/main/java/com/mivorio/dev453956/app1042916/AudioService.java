package com.mivorio.dev453956.app1042916;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The audio player service. So far it holds only what the playlist managers need: the running
 * instance and its playlist, so that a playlist the managers load or expand reaches a player that
 * plays the same playlist.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Playing, Paused, Stopped, Preparing
    }

    /** The running instance, or null; the managers call the hooks below on their worker threads. */
    private static volatile AudioService runningInstance;

    private volatile Playlist playlist;

    @Override
    public void onCreate()
    {
        super.onCreate();
        runningInstance = this;
    }

    @Override
    public void onDestroy()
    {
        runningInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Gives the running player the new object of the playlist it plays, with the cursor on the
     * track it was on. A player on another playlist, or none, keeps what it has.
     */
    private static void handOver(Playlist newPlaylist)
    {
        AudioService service = runningInstance;
        Playlist oldPlaylist = (service != null) ? service.playlist : null;
        if ((newPlaylist != null) && newPlaylist.isSamePlaylist(oldPlaylist))
        {
            int index = newPlaylist.indexOfUri(oldPlaylist.getUri(oldPlaylist.getCurrentIndex()));
            if (newPlaylist.isValidIndex(index))
                newPlaylist.setCurrentIndex(index);
            service.playlist = newPlaylist;
        }
    }
}
