/*
 * Binds each playlist position to a row holder, which forwards taps and context-menu requests to
 * the screen's listeners by adapter position. A row's status text is composed at bind time from
 * the held playlist's cursor and playback state and from the cache service's shared map, so
 * nothing is stored per row. The context menu is built in two steps: the screen's own entries come
 * first, then row actions chosen from the same state.
 */
package com.sellarex.KicauBurungLengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each track's title and description, and a status line that
 * marks the current track with its playback state and a remote track with its cache state. Rows
 * read their state from the held playlist and the shared cache, so the screens call
 * notifyDataSetChanged after a change. A row's context menu gets the screen's entries, then the
 * row actions that every screen's onContextItemSelected handles (groups 11 to 19) where they
 * apply.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Builds a row's context menu; the item id of each entry is the row's position.
     */
    public interface ItemContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache map file that every screen selects in the cache service.
     */
    private static final String SHARED_CACHE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, and the adapter then reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any position may now show a different state.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem of the row, null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Bound only when getItemCount() is above zero, so playlist is non-null and the position
        // is in range here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String status = "";
        if (position == playlist.getCurrentIndex()) {
            // Preparing shows as playing; Stopped and any other state mark the row only as
            // current.
            switch (playlist.playbackState) {
                case Playing:
                case Preparing:
                    status = context.getString(R.string.row_playing);
                    break;
                case Paused:
                    status = context.getString(R.string.row_paused);
                    break;
                default:
                    status = context.getString(R.string.row_current);
            }
        }
        CacheItem cacheItem = cacheItemOf(item);
        // A cached file takes precedence over a queued or running download.
        if (cacheItem.cached || isDownloading(cacheItem)) {
            String cacheStatus = context.getString(cacheItem.cached ? R.string.row_downloaded : R.string.row_downloading);
            // When both parts apply they are joined with a middle dot, as <current state> · <cache
            // state>.
            status = status.length() > 0 ? status + " · " + cacheStatus : cacheStatus;
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so a row with no status takes no space for it.
        holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The track's entry in the shared cache, CacheItem.empty() when it has none.
     */
    private static CacheItem cacheItemOf(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE);
        // Local tracks and a cache map that is not loaded both give the empty entry, so they never
        // show a download state.
        return cache != null && item.isRemote() ? cache.getItem(item.url) : CacheItem.empty();
    }

    private static boolean isDownloading(CacheItem cacheItem) {
        // QUEUED and DOWNLOADING both count as in progress, for the status line and for the menu.
        return cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Adds the row actions that apply to the track: play it, act on it while it is the current
     * track, and download, cancel or remove a remote (not live) track's file.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item == null) {
            return;
        }
        CacheItem cacheItem = cacheItemOf(item);
        // Group 15 plays the downloaded copy and group 14 plays the track itself; the item id is
        // the position, which the screens' handlers read back.
        menu.add(cacheItem.cached ? 15 : 14, position, 0, cacheItem.cached ? R.string.row_play_downloaded : R.string.row_play);
        // Pause and stop are offered only for the current track while it is not stopped, and pause
        // is left out when the track is already paused.
        if (playlist.isPlayable(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            if (playlist.playbackState != AudioService.PlaybackState.Paused) {
                menu.add(16, position, 0, R.string.row_pause);
            }
            menu.add(17, position, 0, R.string.row_stop);
        }
        // Reset position applies to the current track or to any remote one.
        if (playlist.isPlayable(position) || item.isRemote()) {
            menu.add(18, position, 0, R.string.row_reset_position);
        }
        // Live sources get no download actions. Otherwise exactly one set appears: remove when
        // cached, cancel while in progress, or download-and-play with download.
        if (item.isRemote() && !item.source.isLive()) {
            if (cacheItem.cached) {
                menu.add(19, position, 0, R.string.row_remove_download);
            } else if (isDownloading(cacheItem)) {
                menu.add(13, position, 0, R.string.row_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.row_download_and_play);
                menu.add(12, position, 0, R.string.row_download);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            status = row.findViewById(R.id.status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition() may be NO_POSITION (-1) while the layout changes; the listener
            // receives that value as it is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen's entries come first, then the row actions; a position with no item, -1
            // included, adds no row actions.
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
            addRowActions(menu, getAdapterPosition());
        }
    }
}
