/*
 * Binds RecyclerView rows to the Playlist held in the adapter. getItemCount and getItem read that
 * playlist and give 0 or null while none is set. onCreateViewHolder inflates the given row layout,
 * and onBindViewHolder fills each TrackHolder's title and marker from it. Each holder sends its
 * row's tap to the ItemSelectListener. It also builds the row's context menu and then passes the
 * menu to the ContextMenuListener. setPlaylist swaps the list and redraws every row, and holders
 * always read the current field, so menus built after a swap follow the new list.
 */
package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap selects a
 * track; a long press opens the track's context menu, whose items carry the action in their
 * group id and the track's index in their item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemSelectListener {
        void onTrackSelected(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    // The group ids of the track actions, as the screens' onContextItemSelected reads them.
    static final int DOWNLOAD_AND_PLAY = 11;
    /**
     * Group ids run 11 to 19, and each is distinct, because a selected menu item is told apart by
     * its group id alone.
     */
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 14;
    static final int RESUME = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int REWIND = 18;
    static final int DELETE_DOWNLOAD = 19;

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with ids row_title and
     * row_marker, since TrackHolder looks both up.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged rebinds all rows, because any row may change when the whole list is
     * replaced.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is read here without a null check; getItemCount gives 0 while it is unset, so
        // RecyclerView then asks for no rows.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
        // row is current.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state follows the same isCurrentIndex test as the marker, so the two
        // always agree.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View marker;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            marker = row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, not stored at bind time, so the index
            // follows rows that have moved since binding.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            AudioItem item = getItem(index);
            if (item == null) {
                return;
            }
            // Only a downloadable track that is not a live stream gets the four download actions.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                menu.add(CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);
            }
            boolean current = playlist.isCurrentIndex(index);
            // Exactly one of RESUME or PLAY is added. The current track, when paused, gets RESUME,
            // PAUSE, STOP and REWIND. Any other track gets only PLAY.
            if (current && playlist.playerState == AudioService.PlayerState.Paused) {
                menu.add(RESUME, index, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(PLAY, index, 0, R.string.audio_context_menu_play);
            }
            if (current) {
                menu.add(PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(STOP, index, 0, R.string.audio_context_menu_stop);
                menu.add(REWIND, index, 0, R.string.audio_context_menu_rewind);
            }
            // The screen's listener runs after the adapter's items are added, so it sees them and
            // can add its own.
            menuListener.onCreateTrackContextMenu(menu, index);
        }
    }
}
