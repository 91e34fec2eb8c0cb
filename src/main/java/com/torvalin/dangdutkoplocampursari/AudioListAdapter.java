/*
 * Binds each playlist item's title to a TextView row, marks the playlist's current track as
 * activated, and forwards taps and context-menu requests to the two listeners with the row's
 * position. The playlist can be swapped at any time, and a null playlist shows no rows.
 */
package com.torvalin.dangdutkoplocampursari;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item showing its title; the current track's row is activated. A tap and a
 * long press are handed to the listeners with the row's position.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never called
     * without a playlist.
     */
    private Playlist playlist;

    AudioListAdapter(Context context, ItemClickListener clickListener,
                     ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Rebinds every row, so the titles and the activated row follow the new playlist.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist, instead of failing.
     */
    Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        // The root of audio_list_item must be a TextView, or this cast throws.
        TextView row = (TextView) holder.itemView;
        row.setText(playlist.getItem(position).title);
        // Worked out again on each bind, so a change of current track shows once the rows are
        // rebound, for example through setPlaylist.
        row.setActivated(playlist.isCurrentTrack(position));
        // The listeners are replaced on each bind and report the position the row was bound at.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        // Setting this listener also makes the row long-clickable, so a long press builds the
        // context menu for this position.
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onItemContextMenu(menu, position);
            }
        });
    }
}
