/*
 * Supplies a RecyclerView with category tiles in a three-column grid, each drawn as a circle: a
 * square card, background and image all share one edge length, with a corner radius of half that
 * edge. Null entries in the list become progress rows, matching the type check and isPlaceholder.
 * addItems appends and redraws the whole list, while clear empties it without notifying, so
 * callers redraw after clearing. Images are loaded by Picasso with an artist placeholder shown
 * until each arrives.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.model.Category;

import com.belritro.musics.R;
import com.belritro.utils.ItemClickHelper;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter {

    private List<Category> items = new ArrayList<>();
    private int itemSize;
    private final Context context;

    public CategoryAdapter(Context context) {
        this.context = context;
        int spanCount = 3;
        int totalSpaceDp = 20;
        ItemClickHelper helper = new ItemClickHelper(context);
        // Three columns with 20 dp of total spacing give the edge used for every square view in a
        // tile.
        itemSize = helper.calculateItemSize(spanCount, totalSpaceDp);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addItems(List<Category> newItems) {
        items.addAll(newItems);
        // Redraws every row, including rows that were already on screen.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int p) {

        // Null entries map to type 0, the progress row; all others to type 1, a category tile.
        return items.get(p) != null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        if (viewType == 1) {

            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_cat, viewGroup, false);
            return new CategoryViewHolder(view);
        } else {

            final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
            return new ProgressViewHolder(view);
        }
    }

@Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof CategoryViewHolder) {

            CategoryViewHolder mHolder = (CategoryViewHolder) holder;

            // The icon view from the layout is hidden for every category tile.
            mHolder.icon.setVisibility(View.GONE);

            // Only non-null entries reach here, because a null entry gives type 0 and a
            // ProgressViewHolder.
            Category genre = getItem(position);

            // Background, image and card all get the same square size so the three layers line up
            // exactly.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemSize, itemSize);
            mHolder.background.setLayoutParams(layoutParams);

            FrameLayout.LayoutParams mLayoutParam = new FrameLayout.LayoutParams(itemSize, itemSize);
            mHolder.image.setLayoutParams(mLayoutParam);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            mHolder.card.setLayoutParams(cardParams);

            // Half the edge turns the square into a circle; for example an edge of 240 px gives a
            // radius of 120 px on both the card and the image, and integer division drops any odd
            // pixel.
            int myRadius = itemSize / 2;
            mHolder.card.setRadius(myRadius);

            mHolder.image.setCornerRadius(myRadius);


            mHolder.name.setText(genre.getName());

            mHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

            RequestCreator creator = Picasso.get().load(genre.getImage());

            creator.placeholder(R.drawable.placeholder_artist);
            creator.into(mHolder.image);

        }

    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        CardView card;
        RoundedImageView image;
        View background;
        ImageView icon;

        CategoryViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_cat);
            image = view.findViewById(R.id.iv_cat);
            icon = view.findViewById(R.id.iv);
            card = view.findViewById(R.id.cv_cat);
            background = view.findViewById(R.id.view_cat);
            applyFont();
        }

        private void applyFont() {
            // The font is read from assets once per created holder, not on each bind.
            Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            name.setTypeface(regularTypeface, Typeface.NORMAL);

        }
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(View v) {
            super(v);
        }
    }

    public Category getItem(int i) {
        // No bounds check here: an index outside the list throws IndexOutOfBoundsException from
        // the list itself.
        return items.get(i);
    }

    public void clear(){

        if (items != null){

            items.clear();
        }
    }

    public boolean isPlaceholder(int position){

        // True for a null slot, the same case that getItemViewType shows as a progress row.
        return items.get(position) == null;
    }
}
