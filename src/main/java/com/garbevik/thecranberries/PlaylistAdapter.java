/*
 * Feeds a playlist's tracks to a RecyclerView as rows of the given layout. Each holder gets its
 * tap and long-press listeners once, when it is created, and those listeners read the holder's
 * adapter position at event time, so they follow rows that moved after binding. Binding fills the
 * title, hides an empty description and marks only the playlist's current row with a play or pause
 * icon taken from its player state. setPlaylist swaps the whole list and redraws every row; with
 * no playlist the adapter shows nothing.
 */
package com.garbevik.thecranberries;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist screen. A tap selects a track; a long press opens the row's context
 * menu, whose picks reach the activity's onContextItemSelected with the action as group and the
 * position as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface PlaylistItemListener {
        void onTrackSelected(int position);
    }

    public interface PlaylistContextListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextListener contextListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then gives 0, so onBindViewHolder is never asked for a row and can
     * skip a null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
                           PlaylistContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may have changed, so all are rebound rather than compared.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving the attaching to the RecyclerView.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A holder that is being removed reports RecyclerView.NO_POSITION (-1), which
                // reaches the listener unchanged.
                itemListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The listener's own entries are added first, then the cache entries, which
                // addCacheItems adds only for a downloadable item at that position.
                contextListener.populateContextMenu(menu, position);
                addCacheItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it; a null
        // or "" description counts as none.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // The current row shows whether it plays or is paused; other rows show no mark.
        AudioService.PlaybackState state = (position == playlist.getCurrentIndex())
                ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Preparing shares the play icon. Example: with current index 2 and player state Paused,
        // row 2 shows the pause icon, while row 0 is forced to Stopped and hides its mark;
        // INVISIBLE keeps the icon's space so the titles stay aligned.
        switch (state) {
            case Preparing:
            case Playing:
                holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.state.setVisibility(View.VISIBLE);
                break;
            default:
                holder.state.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The cache actions (groups 12 to 19) of a downloadable track. Group 11 downloads like 12 and
     * group 15 plays like 14, so neither gets an entry of its own.
     */
    private void addCacheItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if ((item != null) && item.isDownloadable()) {
            // Menu.add takes group, item id, order and title: the group names the action, the item
            // id carries the row position, and the shared order 0 keeps the entries in the order
            // they are added.
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
    }
}
