/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read the current playlist and treat
 * a null playlist as empty. onBindViewHolder fills each row and marks the playing one as
 * activated. Each row's holder forwards taps and context-menu creation to the two listeners,
 * passing the row's current adapter position. setPlaylist swaps the data and redraws every row.
 */
package com.velvevia.lagu_nussa_dan_rara.offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvevia.lagu_nussa_dan_rara.R;

/**
 * <p>Shows the tracks of a playlist, one row each with the title and the description; the row of
 * the current track is activated.</p>
 * <p>A tap on a row goes to the {@link OnTrackClickListener}. A long press opens the row's
 * context menu, which the {@link OnTrackMenuListener} fills; the chosen item then reaches the
 * activity's onContextItemSelected.</p>
 */
public class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public TrackAdapter(final Context context, final OnTrackClickListener clickListener,
                        final OnTrackMenuListener menuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or another version of this one.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the adapter cannot tell which positions changed.
        this.notifyDataSetChanged();
    }

    /**
     * @return The {@link AudioItem} at the position, or null if there is none.
     */
    public Object getItem(final int position) {
        return (this.playlist != null) ? this.playlist.getItem(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        TrackViewHolder trackHolder = (TrackViewHolder) holder;
        // The cast assumes every playlist item is an AudioItem; a null item gives both views empty
        // text.
        AudioItem item = (AudioItem) this.getItem(position);
        trackHolder.titleView.setText((item != null) ? item.title : null);
        trackHolder.descriptionView.setText((item != null) ? item.description : null);
        // This can dereference playlist without a check because rows are only bound while
        // getItemCount is positive, which requires a non-null playlist.
        trackHolder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    /**
     * A track row. The position is read when the row is used, as rows are reused.
     */
    private final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(final View view) {
            super(view);
            this.titleView = (TextView) view.findViewById(android.R.id.text1);
            this.descriptionView = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            // Registering the listener also makes a long press open the context menu
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (TrackAdapter.this.clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the adapter awaits layout, and the listener receives that value
                // unchanged.
                TrackAdapter.this.clickListener.onTrackClick(this.getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            if (TrackAdapter.this.menuListener != null) {
                // The context menu's listener receives the same live position, so it can identify
                // the track even though views are reused.
                TrackAdapter.this.menuListener.onCreateTrackContextMenu(menu,
                        this.getAdapterPosition());
            }
        }
    }
}
