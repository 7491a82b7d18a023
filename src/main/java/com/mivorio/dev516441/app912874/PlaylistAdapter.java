package com.mivorio.dev516441.app912874;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a RecyclerView, one row of the given layout each, with the
 * now-playing mark on the current track. A tap reports the row's position; a long press builds the
 * row's context menu: the screen's own entries, then the download-cache entries that apply to the
 * track (groups 11 to 19, the item id being the position, as the screens read them back in
 * onContextItemSelected).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        /** position is -1 when the row has no adapter position any more. */
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.nowPlaying.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The cache entries apply only to a downloadable track, by its entry in the screens' download
     * cache (audio_cache.dat): play or delete a downloaded file, cancel a queued or running download,
     * else download (and play); playing from the web always; pause and stop while it is the list's
     * current track and the player is busy with it; a reset while it has a saved position.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null || !item.isDownloadable()) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem cached = cache != null ? cache.getItem(item.uri) : CacheItem.empty();
        if (cached.locked) {
            menu.add(14, position, 0, R.string.audio_context_menu_play_from_cache);
        } else if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        menu.add(15, position, 0, R.string.audio_context_menu_play_stream);
        boolean busy = playlist.isCurrentIndex(position) && playlist.state != AudioService.PlaybackState.Stopped;
        if (busy && playlist.state != AudioService.PlaybackState.Paused) {
            menu.add(16, position, 0, R.string.pause);
        }
        if (busy) {
            menu.add(17, position, 0, R.string.stop);
        }
        if (busy || cached.progress > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (cached.locked) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            nowPlaying = (ImageView) row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            contextMenuListener.onCreateItemContextMenu(menu, position);
            addCacheEntries(menu, position);
        }
    }
}
