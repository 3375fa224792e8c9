/*
 * Feeds a Playlist to a RecyclerView. getItemCount sizes the list, onBindViewHolder fills each
 * reused row from playlist.getItem and playlist.isCurrentIndex, and setPlaylist swaps the data and
 * redraws. Row listeners are attached once per holder in onCreateViewHolder and look up the
 * position only when the event fires, so a reused view reports the row it shows now.
 */
package com.cynelor.laguamysearch;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track: title and description, the current track's title bold in the primary color.
 * A tap goes to the ItemClickListener; a long press opens the row's context menu, filled by the
 * ContextMenuListener, so the activity's onContextItemSelected receives the chosen item.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and may be null, which counts as zero rows. Assigning it directly changes the data
     * without telling the RecyclerView, while setPlaylist also redraws.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int currentColor;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.currentColor = ContextCompat.getColor(context, R.color.primary);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.audio_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, because a
                // holder is reused for other rows; it is passed on unchecked.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description uses GONE rather than INVISIBLE, so the row leaves no blank
        // line under the title.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        boolean current = playlist.isCurrentIndex(position);
        // Both branches set the style, so a reused view that showed the current track does not
        // stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.title.setTextColor(currentColor);
        } else {
            // Goes back to the layout's own colours saved by the holder, undoing a currentColor
            // left from an earlier binding.
            holder.title.setTextColor(holder.titleColors);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ColorStateList titleColors;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.audio_row_title);
            description = view.findViewById(R.id.audio_row_description);
            // Read before any binding changes the colour, so it keeps the colours the layout
            // declared.
            titleColors = title.getTextColors();
        }
    }
}
