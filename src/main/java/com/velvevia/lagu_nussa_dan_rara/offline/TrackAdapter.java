package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.ViewGroup;

/**
 * Shows the tracks of a playlist.
 */
public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public TrackAdapter(final Context context, final OnTrackClickListener clickListener,
                        final OnTrackMenuListener menuListener, final Playlist playlist) {
    }

    public void setPlaylist(final Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    public Object getItem(final int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException();
    }
}
