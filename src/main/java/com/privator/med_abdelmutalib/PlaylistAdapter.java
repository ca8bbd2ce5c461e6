package com.privator.med_abdelmutalib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a RecyclerView, one row per track with its title and
 * description; the row of the playlist's current track is activated and its title bold. A tap
 * on a row is passed to the ItemClickListener, a long press opens the row's context menu, which
 * the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives getAdapterPosition() at tap time, which is RecyclerView.NO_POSITION (-1) while the
     * row is being removed or the data was just reset, so the listener must check it.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist,
                           final int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** Shows another playlist (or the same one changed) in place of the old one. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Needed after any change, even one of only the current track, as rows are redrawn only on
        // rebind.
        notifyDataSetChanged();
    }

    /** The track of a row, or null for a position outside the list. */
    public AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // The bold title and the activated row both come from this one flag, so they always agree.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : null);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A missing or empty description is GONE rather than blank, so the row shrinks to the
        // title.
        holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        // Typeface and activation are set on every bind, false included, because a recycled row
        // keeps the state of the track it showed before.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // A context menu listener also makes the row long-clickable; a long press then
            // shows the menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(final View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View view,
                                        final ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
