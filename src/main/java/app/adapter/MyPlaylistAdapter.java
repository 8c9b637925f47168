/*
 * Binds the user's playlists to grid cells, each showing the playlist name, four cover images and
 * a delete button. A tap on a cell reports its adapter position to the ItemClickListener. Delete
 * removes the playlist through SongDatabaseHelper and from the shown and full lists, and calls
 * onEmpty once the full list is empty. PlaylistFilter replaces the shown list with
 * case-insensitive name matches from allPlaylists, or restores allPlaylists itself on an empty
 * query.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.Collection;

import com.belritro.musics.R;
import com.belritro.utils.SongDatabaseHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the user's playlists as a grid of cells, each with the playlist name and four covers.
 * allPlaylists is the list the caller passed, so its later changes show up here; playlists is the
 * list currently shown, and filtering replaces it.
 */
public class MyPlaylistAdapter extends RecyclerView.Adapter<MyPlaylistAdapter.PlaylistViewHolder> {
    private Context context;
    private ArrayList<Collection> playlists;
    private ArrayList<Collection> allPlaylists;
    private ItemClickListener listener;
    /**
     * Passed unchanged to SongDatabaseHelper.deletePlaylist together with the playlist id.
     */
    private Boolean online;
    private SongDatabaseHelper playlistStore;
    private PlaylistFilter filter;

    public MyPlaylistAdapter(Context context, ArrayList<Collection> playlists, ItemClickListener listener, Boolean online) {
        this.context = context;
        this.playlists = playlists;
        this.allPlaylists = playlists;
        this.listener = listener;
        this.online = online;
        playlistStore = new SongDatabaseHelper(context);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    public Collection getItem(int position) {
        return playlists.get(position);
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_myplaylist, viewGroup, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        Collection playlist = playlists.get(position);
        holder.name.setText(playlist.getName());
        // Reads getItems().get(i) for each of the four cover views, so every playlist's item list
        // must hold at least four entries.
        for (int i = 0; i < holder.covers.length; i++) {
            String cover = playlist.getItems().get(i);
            // "1" is getPlaylistCovers' marker for an empty playlist.
            if (cover == null || cover.isEmpty() || cover.equals("1")) {
                holder.covers[i].setImageResource(R.drawable.placeholder_song);
            } else {
                // A cover that fails to load falls back to the same placeholder that is shown
                // while it loads.
                Picasso.get().load(cover)
                        .placeholder(R.drawable.placeholder_song)
                        .error(R.drawable.placeholder_song)
                        .into(holder.covers[i]);
            }
        }
        // The position is read at click time rather than captured at bind, so a click still hits
        // the right playlist after earlier rows have been deleted.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(holder.getAdapterPosition()));
        holder.deleteButton.setOnClickListener(view -> deletePlaylist(holder.getAdapterPosition()));
    }

    private void deletePlaylist(int position) {
        // This position indexes the shown list, which may be a filtered one.
        Collection playlist = playlists.get(position);
        playlistStore.deletePlaylist(playlist.getId(), online);
        playlists.remove(playlist);
        // While unfiltered both fields are one list, and this second remove finds nothing.
        allPlaylists.remove(playlist);
        notifyDataSetChanged();
        // The full list is checked, not the shown one, so deleting the last match of a filter does
        // not report empty while other playlists remain.
        if (allPlaylists.size() == 0) {
            listener.onEmpty();
        }
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new PlaylistFilter();
        }
        return filter;
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView[] covers;
        ImageView deleteButton;

        PlaylistViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_myplaylist_name);
            covers = new ImageView[]{
                    view.findViewById(R.id.iv_myplaylist_1),
                    view.findViewById(R.id.iv_myplaylist_2),
                    view.findViewById(R.id.iv_myplaylist_3),
                    view.findViewById(R.id.iv_myplaylist_4)};
            deleteButton = view.findViewById(R.id.iv_myplaylist_delete);
        }
    }

    private class PlaylistFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<Collection> filtered = new ArrayList<>();
                // Matches are always taken from the full list, so each query filters afresh rather
                // than narrowing earlier results.
                for (int i = 0, size = allPlaylists.size(); i < size; i++) {
                    if (allPlaylists.get(i).getName().toLowerCase().contains(constraint))
                        filtered.add(allPlaylists.get(i));
                }
                result.count = filtered.size();
                result.values = filtered;
            } else {
                // The full list object itself is restored, so the two fields point to the same
                // list again and deletes affect it directly.
                result.values = allPlaylists;
                result.count = allPlaylists.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // Replaces the shown list and redraws every cell.
            playlists = (ArrayList<Collection>) result.values;
            notifyDataSetChanged();
        }
    }
}
