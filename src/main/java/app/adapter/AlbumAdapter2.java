/*
 * Binds a list of Playlist albums to a RecyclerView as album cells plus one trailing progress
 * footer, and narrows the list by name through a Filter. The adapter and its filter share albums.
 * performFiltering builds a result from allAlbums on the filter's worker thread, and
 * publishResults swaps that result into albums on the main thread before a full refresh. The
 * footer's index always equals albums.size(), so isFooterPosition and hideProgressBar follow
 * whichever list is shown.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Playlist;

import com.belritro.musics.R;
import com.belritro.utils.ItemClickHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * Shows a grid of albums followed by one footer row that holds a progress bar. albums is the list
 * currently shown, and filtering replaces it. allAlbums keeps the list passed to the
 * constructor, so every search runs over the full set.
 */
public class AlbumAdapter2 extends RecyclerView.Adapter {
    private final Context context;
    private ArrayList<Playlist> albums;
    private ArrayList<Playlist> allAlbums;
    private AlbumFilter filter;
    /**
     * Side length in pixels of each square cover. ItemClickHelper computes it once in the
     * constructor from the arguments shown.
     */
    private int itemWidth = 0;
    /** The footer spins until hideProgressBar says no more albums will come. */
    private boolean moreToLoad = true;

    public AlbumAdapter2(Context context, ArrayList<Playlist> albums) {
        this.context = context;
        this.albums = albums;
        allAlbums = albums;
        ItemClickHelper helper = new ItemClickHelper(context);
        itemWidth = helper.getColumnWidth(2, 5);
    }

    @Override
    public int getItemCount() {
        // one extra row for the progress footer
        return albums.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the footer and type 1 an album; onCreateViewHolder inflates the progress
        // layout for any type other than 1. With 6 albums, positions 0 to 5 are albums and
        // position 6 is the footer.
        if (isFooterPosition(position)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums, viewGroup, false);
            return new AlbumViewHolder(view);
        } else {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ProgressViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Any holder that is not an album row is the footer. Its bar is hidden when the list is
        // empty (a count of 1 means only the footer) or once hideProgressBar has cleared
        // moreToLoad; otherwise it is shown.
        if (viewHolder instanceof AlbumViewHolder) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            // Width and height both get itemWidth, so every cover is a square of the column width.
            // CENTER_CROP below fills that square without stretching.
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
            holder.title.setText(albums.get(position).getName());
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso shows the placeholder until the image from getImage() loads into the
            // recycled cover view.
            RequestCreator request = Picasso.get().load(albums.get(position).getImage());
            request.placeholder(R.drawable.placeholder_song);
            request.into(holder.cover);
            holder.title.setTypeface(holder.title.getTypeface(), Typeface.BOLD);
        } else {
            ((ProgressViewHolder) viewHolder).progressBar.setVisibility(getItemCount() == 1 || !moreToLoad ? View.GONE : View.VISIBLE);
        }
    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RoundedImageView cover;

        AlbumViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_album_name);
            cover = view.findViewById(R.id.iv_albums);

            setupFont();
        }

        private void setupFont() {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(font, Typeface.NORMAL);
        }
    }

    /**
     * Positions come from the shown list, so after filtering they index the filtered albums. The
     * footer position lies past the end of that list.
     */
    public Playlist getItem(int position) {
        return albums.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AlbumFilter();
        }
        return filter;
    }

    public boolean isFooterPosition(int position) {
        return (position == albums.size());
    }

    public void hideProgressBar() {
        moreToLoad = false;
        // albums.size() is the footer's position, so only the footer is rebound, and its bar then
        // goes GONE.
        notifyItemChanged(albums.size());
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        /** This footer's own bar; binding shows or hides it. */
        private ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            // The bar starts hidden; onBindViewHolder sets its real visibility on each bind.
            progressBar.setVisibility(View.GONE);
        }
    }

    private class AlbumFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring test on the album name: "rock" matches an
            // album named "Classic Rock" but not one named "Roc". An empty query skips the loop
            // and returns allAlbums itself.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<Playlist> filtered = new ArrayList<>();
                for (int i = 0, size = allAlbums.size(); i < size; i++) {
                    if (allAlbums.get(i).getName().toLowerCase().contains(constraint))
                        filtered.add(allAlbums.get(i));
                }
                result.count = filtered.size();
                result.values = filtered;
            } else {
                synchronized (this) {
                    result.values = allAlbums;
                    result.count = allAlbums.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // The list is replaced rather than copied, so an empty query makes albums the same
            // object as allAlbums again.
            albums = (ArrayList<Playlist>) result.values;
            notifyDataSetChanged();
        }
    }
}
