/*
 * Binds a Playlist to a RecyclerView. Each row inflates the given layout, shows the item's title
 * in R.id.row_title and is activated when its position is the playlist's current index. Rows
 * report taps and context-menu requests to the two listeners by adapter position. setPlaylist
 * swaps the data and rebinds every row, since the adapter keeps no per-row state.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's track titles, one row each, with the current track activated. A tap and a
 * long press (context menu) are handed to the listeners with the row's position.
 */
final class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    interface OnRowClickListener {
        void onRowClick(int position);
    }

    interface OnRowMenuListener {
        void onCreateRowContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnRowClickListener clickListener;
    private final OnRowMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    AudioListAdapter(final Context context, final OnRowClickListener clickListener,
                     final OnRowMenuListener menuListener, final Playlist playlist, final int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new list can differ at any position.
        notifyDataSetChanged();
    }

    /** The item at position, or null without one. */
    AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only called for positions below getItemCount, so playlist is non-null here.
        holder.title.setText(playlist.getItem(position).title);
        // The activated state lets the row layout highlight the current track.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    final class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a change is pending,
            // and that value is passed on unchanged.
            clickListener.onRowClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            // Same position rule as onClick; the listener fills the menu.
            menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
        }
    }
}
