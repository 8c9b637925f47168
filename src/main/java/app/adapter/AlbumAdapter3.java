/*
 * Shows singers as a grid of square covers with bold names, followed by one footer row that holds
 * a progress bar. getItemCount adds the footer, getItemViewType gives it type 0 and every singer
 * type 1, and onCreateViewHolder and onBindViewHolder build and fill the matching holder from that
 * type. The footer's bar shows only while moreToLoad is true and at least one singer is listed;
 * hideProgress clears the flag and rebinds just the footer. AlbumFilter swaps the shown list for
 * name matches taken from allAlbums, or back to allAlbums itself on an empty query.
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

import app.model.Singer;

import com.belritro.musics.R;
import com.belritro.utils.ItemClickHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

/**
 * AlbumAdapter2's grid over production singers: the singers followed by one footer row that holds
 * a progress bar. albums is the list shown, allAlbums the full list passed to the constructor.
 */
public class AlbumAdapter3 extends RecyclerView.Adapter {
    private final Context context;
    private ArrayList<Singer> albums;
    private ArrayList<Singer> allAlbums;
    private AlbumFilter filter;
    /**
     * Computed once in the constructor by ItemClickHelper.getColumnWidth(2, 5) and used as both
     * width and height, so every cover is bound as an itemWidth by itemWidth square.
     */
    private int itemWidth = 0;
    /** The footer spins until hideProgress says no more singers will come. */
    private boolean moreToLoad = true;

    public AlbumAdapter3(Context context, ArrayList<Singer> albums) {
        this.context = context;
        this.albums = albums;
        allAlbums = albums;
        ItemClickHelper helper = new ItemClickHelper(context);
        itemWidth = helper.getColumnWidth(2, 5);
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer. For example, 4 singers give 5 rows with the footer at
        // position 4, and an empty list still gives one row, the footer alone.
        return albums.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder depends on these two values: 1 inflates a singer cell, anything else
        // inflates the progress footer.
        if (isFooter(position)) {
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
        // Any holder that is not an AlbumViewHolder is the footer. Its bar is hidden when only the
        // footer exists (getItemCount() == 1) or after hideProgress has set moreToLoad to false.
        if (viewHolder instanceof AlbumViewHolder) {
            AlbumViewHolder holder = (AlbumViewHolder) viewHolder;
            holder.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemWidth));
            holder.title.setText(albums.get(position).getName());
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Picasso shows the placeholder until the singer's image arrives, and the cell may be
            // recycled before then.
            RequestCreator request = Picasso.get().load(albums.get(position).getImage());
            request.placeholder(R.drawable.placeholder_song);
            request.into(holder.cover);
            // The holder set the font at normal weight when it was created; this derives the bold
            // style of that same font on every bind.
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
            // The font is read from the assets each time a holder is created, not once per
            // adapter.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(font, Typeface.NORMAL);
        }
    }

    public Singer getItem(int position) {
        // The position indexes the shown, possibly filtered, list. Passing the footer position
        // albums.size() is out of range for that list.
        return albums.get(position);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AlbumFilter();
        }
        return filter;
    }

    public boolean isFooter(int position) {
        // The footer follows the shown list, so after filtering down to 3 matches the footer sits
        // at position 3.
        return (position == albums.size());
    }

    public void hideProgress() {
        moreToLoad = false;
        // Rebinds only the footer row, so its bar is hidden without redrawing the singer cells.
        notifyItemChanged(albums.size());
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
            // The bar starts hidden; onBindViewHolder alone decides whether it shows.
            progressBar.setVisibility(View.GONE);
        }
    }

    private class AlbumFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the query and each name are lowercased, so matching ignores case: "AN" matches
            // a name such as "Sandy".
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (constraint.toString().length() > 0) {
                ArrayList<Singer> filtered = new ArrayList<>();
                // The scan always runs over the full list, so narrowing a query never searches
                // only the previous results.
                for (int i = 0, size = allAlbums.size(); i < size; i++) {
                    if (allAlbums.get(i).getName().toLowerCase().contains(constraint))
                        filtered.add(allAlbums.get(i));
                }
                result.count = filtered.size();
                result.values = filtered;
            } else {
                synchronized (this) {
                    // The empty query returns the full list object itself, not a copy, so albums
                    // and allAlbums become the same list again.
                    result.values = allAlbums;
                    result.count = allAlbums.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults result) {
            // The result replaces the shown list outright, and every cell is redrawn.
            albums = (ArrayList<Singer>) result.values;
            notifyDataSetChanged();
        }
    }
}
