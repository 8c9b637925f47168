/*
 * Supplies a RecyclerView with album tiles, each a square image with a bold name, and shows a
 * progress row for any null entry in its list. The constructor fixes one tile size from
 * ItemClickHelper for a two-column grid with 5 dp of spacing, and every bind applies that size to
 * the image. Albums arrive through addItems and are removed by clear; callers must notify the
 * adapter after either, as neither method does.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Album;

import com.belritro.musics.R;
import com.belritro.utils.ItemClickHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    /**
     * Null entries are allowed and stand for a loading row; see getItemViewType and isPlaceholder.
     */
    private List<Album> items = new ArrayList<>();
    /**
     * Pixel edge of each square album image, computed once in the constructor and reused for every
     * bind.
     */
    private int itemSize;
    private final Context context;

    public AlbumAdapter(Context context) {

        this.context = context;
        ItemClickHelper helper = new ItemClickHelper(context);
        int spanCount = 2;
        int totalSpaceDp = 5;
        // Two columns and 5 dp of total spacing are passed to ItemClickHelper, which returns the
        // edge used for both width and height.
        itemSize = helper.calculateItemSize(spanCount, totalSpaceDp);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids move with the items whenever the list changes.
        return i;
    }

    public void addItems(List<Album> newItems) {
        items.addAll(newItems);
    }

    @Override
    public int getItemViewType(int p) {

        // Type 1 is an album row and type 0 a progress row; onCreateViewHolder inflates the
        // matching layout and onBindViewHolder fills only type 1.
        return items.get(p) != null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        if (viewType == 1) {

            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_albums, viewGroup, false);
            return new AlbumViewHolder(view);
        } else {

            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ProgressViewHolder(view);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof AlbumViewHolder) {


            AlbumAdapter.AlbumViewHolder mHolder = (AlbumAdapter.AlbumViewHolder) holder;
            // A fresh square layout of itemSize by itemSize is set on every bind, so recycled
            // holders keep the grid size.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
            mHolder.image.setLayoutParams(layoutParams);
            mHolder.name.setText(items.get(position).getName());

            mHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Picasso loads the album image asynchronously into the view, showing the song
            // placeholder until it arrives.
            RequestCreator creator = Picasso.get().load(items.get(position).getImage());
            creator.placeholder(R.drawable. placeholder_song);
            creator.into(mHolder.image);

            // Keeps the font family set in applyFont and only adds the bold style.
            mHolder.name.setTypeface(mHolder.name.getTypeface(), Typeface.BOLD);
        }


    }

    class AlbumViewHolder extends RecyclerView.ViewHolder {

        TextView name, artist;
        RoundedImageView image;
        AlbumViewHolder(View view) {
            super(view);
            artist = view.findViewById(R.id.tv_album_artist);
            name = view.findViewById(R.id.tv_album_name);
            image = view.findViewById(R.id.iv_albums);

            applyFont();
        }

        private void applyFont() {
            // The font is read from assets each time a holder is created, so the cost is per
            // holder rather than per bind.
            Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            name.setTypeface(regularTypeface, Typeface.NORMAL);
        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(View v) {
            super(v);
        }
    }



    public void clear(){

        if (items != null){

            items.clear();
        }
    }


    public boolean isPlaceholder(int position){

         // True when the slot holds null, the same case getItemViewType maps to the progress row.
         return items.get(position) == null;
    }
}
