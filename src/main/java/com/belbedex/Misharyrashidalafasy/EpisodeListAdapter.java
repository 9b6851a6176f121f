/*
 * Binds a Playlist to RecyclerView rows: getItemCount and getItem read the playlist, and
 * onBindViewHolder fills each row with a playing mark (from the playlist's current index and
 * player state), a title, and a status line built from the cache's state and progress for the
 * item's URI. RowHolder turns taps and long-presses into adapter positions and passes them to the
 * screen's listeners. setPlaylist and setCacheService swap the sources and rebind every row.
 */
package com.belbedex.Misharyrashidalafasy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list screens' adapter: one row per playlist item, with the playing mark and, when a cache
 * is given, the item's cache status. Taps and long-presses go to the screen.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

    /** A row was tapped. */
    public interface ItemClickListener {
        void openEpisode(int position);
    }

    /** Fills a row's long-press menu; the screen's onContextItemSelected gets the choice. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface AdapterCacheListener {
    }

    public interface AdapterSelectionListener {
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Row layout resource, so each screen can pick its own layout; any of the three row views may
     * be absent from it, and binding skips those that are.
     */
    private final int rowLayoutRes;
    private Playlist playlist;
    private AudioCacheApi cache;

    /** playlist and cache may be null. */
    public EpisodeListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                              Playlist playlist, AudioCacheApi cache, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Full rebind, because the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    /** null hides the rows' status lines. */
    public void setCacheService(AudioCacheApi cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** null for any position without an item. */
    public AudioItem getItem(int position) {
        // Checking the index first keeps out-of-range positions, and every position when no
        // playlist is set, from reaching playlist.getItem.
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (holder.indicator != null) {
            // 0 means no mark. Only the current row gets one: a play arrow while Playing or
            // Preparing, a pause sign while Paused, and every other state hides the view.
            int icon = 0;
            if ((playlist != null) && playlist.isCurrentIndex(position)) {
                AudioService.PlaybackState state = playlist.playerState;
                if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
                    icon = R.drawable.ic_play_arrow_black_24dp;
                } else if (state == AudioService.PlaybackState.Paused) {
                    icon = R.drawable.ic_pause_black_24dp;
                }
            }
            if (icon != 0) {
                holder.indicator.setImageResource(icon);
                holder.indicator.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so rows without a mark take no space for it;
                // recycled rows must be cleared here or they would keep an old mark.
                holder.indicator.setVisibility(View.GONE);
            }
        }
        if (holder.title != null) {
            holder.title.setText(((item != null) && (item.title != null)) ? item.title : "");
        }
        if (holder.status != null) {
            // Built from the cache's status label plus, when progress is above zero, that progress
            // formatted as a time. For example, a DOWNLOADING item with progress 65000 shows its
            // label, a middle dot and 1:05; with neither a label nor progress, the line is hidden.
            String status = "";
            if ((cache != null) && (item != null)) {
                status = cache.getState(item.uri).getDescription(context);
                int progress = cache.getProgress(item.uri);
                if (progress > 0) {
                    // The separator goes in only when a label exists, so NONE, READY or STOPPED
                    // items show just the time.
                    if (status.length() > 0) status += " \u00b7 ";
                    status += FormatUtils.formatMillis(progress);
                }
            }
            holder.status.setText(status);
            holder.status.setVisibility((status.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView indicator;
        final TextView title;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.row_indicator);
            title = itemView.findViewById(R.id.row_title);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            // Also makes the row long-clickable.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be NO_POSITION while the list is changing, so such taps are dropped
            // instead of being passed on.
            int p = getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) clickListener.openEpisode(p);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int p = getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) menuListener.onCreateItemContextMenu(menu, p);
        }
    }
}
