/*
 * Binds each entry of a Playlist to a row inflated from the caller's layout id. The title and
 * playback state are read from the playlist only when a row is bound, so a change shows once rows
 * are rebound, as setPlaylist does for all of them. Click and context-menu listeners are attached
 * once per holder and look up its adapter position when they fire, so a recycled row reports the
 * entry it shows now. A null playlist gives an empty list.
 */
package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist entry, in the playlist's index order. A row's
 * click goes to the item listener, a long press opens the row's context menu, filled by the
 * menu listener; the current track's row shows the playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Swapping in null empties the list; either way every visible row is rebound.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist; an index outside it is left to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the click happens, not captured at bind time; during a
                // pending layout it can be RecyclerView.NO_POSITION (-1), which is passed on as
                // is.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Either view may be null when the caller's row layout lacks its id; that part is then
        // skipped.
        if (holder.title != null)
            holder.title.setText(item != null ? item.title : "");
        if (holder.state != null) {
            // playlist is non-null here, as getItemCount is 0 without one and then no row is
            // bound.
            AudioService.PlaybackState state = playlist.playbackState;
            // The icon shows on the current index only while playing or paused: Paused gives
            // ic_pause, and any other state that is neither null nor Stopped gives ic_play.
            if (playlist.isCurrentIndex(position) && state != null && state != AudioService.PlaybackState.Stopped) {
                holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
                holder.state.setVisibility(View.VISIBLE);
            } else {
                // Set on every bind so a recycled row that showed the icon loses it; INVISIBLE
                // keeps its space.
                holder.state.setVisibility(View.INVISIBLE);
            }
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }
}
