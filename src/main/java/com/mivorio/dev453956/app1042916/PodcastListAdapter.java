/*
 * Binds a Playlist to RecyclerView rows and reads each row fresh from the playlist and the
 * CacheStatusProvider on every bind. Swapping either one through its setter therefore redraws all
 * rows via notifyDataSetChanged. RowHolder turns taps and long presses on a row into its adapter
 * position and hands that to the two listeners given at construction.
 */
package com.mivorio.dev453956.app1042916;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a podcast list screen: one per playlist episode, with its title, a mark on the
 * playlist's current track while it plays or is paused, and the episode's cache status and saved
 * position from the CacheStatusProvider. A tap goes to the ItemClickListener; a long press builds
 * the row's menu through the ContextMenuListener, whose choice reaches
 * Activity.onContextItemSelected.
 */
public class PodcastListAdapter extends RecyclerView.Adapter<PodcastListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. It must contain title_text, status_text, progress_text and
     * now_playing, because RowHolder casts and uses each of them.
     */
    private final int rowLayoutRes;
    /**
     * May be null, in which case getItem returns null and getItemCount returns zero, so the list
     * shows no rows.
     */
    private Playlist playlist;
    private CacheStatusProvider cacheStatusProvider;

    public PodcastListAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist,
            CacheStatusProvider cacheStatusProvider, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheStatusProvider = cacheStatusProvider;
        this.rowLayoutRes = rowLayoutRes;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * @param provider the source of the rows' cache status, or null while there is none
     */
    public void setCacheStatusProvider(CacheStatusProvider provider) {
        this.cacheStatusProvider = provider;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // The playlist is used here without a null check; binding only happens when there are
        // rows, and getItemCount returns a nonzero count only when a playlist is set. The mark
        // shows on the current index in any playback state other than Stopped.
        boolean current = playlist.isCurrentIndex(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped;
        // INVISIBLE rather than GONE keeps the mark's space, so the row layout does not shift as
        // the mark comes and goes.
        holder.nowPlaying.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // Both texts start empty and are always set, so a recycled row never keeps another
        // episode's status or position.
        String status = "";
        String progress = "";
        if (cacheStatusProvider != null && item != null) {
            CacheItem.CacheStatus cacheStatus = cacheStatusProvider.getStatus(item.uri);
            // STOPPED and READY show no text, and every other status shows its own getText label.
            if (cacheStatus != CacheItem.CacheStatus.STOPPED && cacheStatus != CacheItem.CacheStatus.READY) {
                status = cacheStatus.getText(context);
            }
            int savedPosition = cacheStatusProvider.getProgress(item.uri);
            // Zero or below means there is no saved position. For example, 90000 is passed to
            // FormatUtils.formatMillis and its result is shown.
            if (savedPosition > 0) {
                progress = FormatUtils.formatMillis(savedPosition);
            }
        }
        holder.status.setText(status);
        holder.progress.setText(progress);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;
        final TextView progress;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            status = (TextView) row.findViewById(R.id.status_text);
            progress = (TextView) row.findViewById(R.id.progress_text);
            nowPlaying = row.findViewById(R.id.now_playing);
            // The whole row, not a child view, takes taps and long presses, and this holder
            // listens for both.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION while the row is being removed
            // or is not yet laid out, and that value is passed on unchanged, as it is for the
            // context menu.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
