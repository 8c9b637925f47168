/*
 * Supplies a RecyclerView with song rows and lets the user play, favorite, share, download or open
 * a song's album or singer from each row. Songs are kept twice: songs is the list on screen and
 * allSongs the full list, which addSongs and clear change together and SongFilter reads to build
 * title matches that replace songs. Taps report an index into allSongs through ItemClickListener,
 * so filtering does not change which song is played. When source is empty, a banner ad takes the
 * slot at position 4, and null entries show as progress rows.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.callback.ItemClickListener;
import app.model.QueryParams;
import app.model.RequestType;
import app.model.Song;

import com.belritro.musics.PlayerService;
import com.belritro.musics.R;
import com.belritro.musics.SongDetailActivity;
import com.belritro.utils.AppSettings;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.NetworkUtils;
import com.belritro.utils.SongDatabaseHelper;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * Full, unfiltered list, guarded by its own lock because SongFilter reads it off the main
     * thread.
     */
    private ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * An empty string turns on the banner ad slot in getItemViewType.
     */
    private String source;
    /**
     * Backs the favorite state read on every bind and changed by the heart button.
     */
    private SongDatabaseHelper favoriteManager;
    private ItemClickHelper songHelper;
    private ItemClickListener callback;
    private SongFilter filter;


    public SongAdapter(Context context, ItemClickListener callback, String source) {
        this.context = context;
        this.source = source;
        this.callback = callback;
        songHelper = new ItemClickHelper(context);
        this.favoriteManager = new SongDatabaseHelper(context);
    }

    /**
     * Linear search of allSongs by id that returns the first match, or 0 when no id matches. For
     * example, if a filter leaves one song on screen and it sits at index 3 in allSongs, the tap
     * reports 3, not 0.
     */
    private int findPosition(String songID) {
        int mPosition = 0;

        for (int i = 0; i < allSongs.size(); i++) {

            if (songID.equals(allSongs.get(i).getId())) {

                mPosition = i;
                break;
            }
        }

        return mPosition;
    }



    /**
     * The position is fixed when the menu opens and used again when an entry is chosen.
     */
    private void showPopupMenu(final ImageView menuBtn, final int position) {

        PopupMenu popupMenu = new PopupMenu(context, menuBtn);
        popupMenu.getMenuInflater().inflate(R.menu.popup_song, popupMenu.getMenu());

        // The download entry is hidden unless reward ads are on, the same condition that hides the
        // download count in SongViewHolder.
        if(!AppSettings.showRewardAds){
            popupMenu.getMenu().findItem(R.id.popup_download).setVisible(false);

        }

        popupMenu.setOnMenuItemClickListener(item -> {

            Song mSong = songs.get(position);

            Intent i;
            QueryParams params;
            switch (item.getItemId()) {

                case R.id.popup_download:
                    // Download starts only when a network is available; otherwise the tap is
                    // consumed with no action.
                    if (NetworkUtils.isNetworkAvailable(context))
                        songHelper.downloadSong(songs.get(position));

                    return true;

                case R.id.popup_share:
                    songHelper.shareSong(songs.get(position), true);
                    return true;


                case R.id.popup_album:
                    if(mSong.getAlbum() != null) {

                        i = new Intent(context, SongDetailActivity.class);
                        // The album screen is queried by album id, while the artist screen below
                        // is queried by the singer name; both start with a total of "0".
                        params = new QueryParams();
                        params.setType(RequestType.ALBUM);
                        params.setTotalMusics("0");
                        params.setQuery(mSong.getAlbumId());
                        params.setName(mSong.getAlbum());
                        params.setImage(mSong.getAlbumImage());

                        // SongDetailActivity receives the parameters under the "item" extra.
                        i.putExtra("item", params);
                        context.startActivity(i);
                    }

                    return true;

                case R.id.popup_artist:

                    if(mSong.getSinger() != null) {

                        i = new Intent(context, SongDetailActivity.class);
                        params = new QueryParams();
                        params.setType(RequestType.SINGER);
                        params.setTotalMusics("0");
                        params.setQuery(mSong.getSinger());
                        params.setName(mSong.getSinger());
                        params.setImage(mSong.getSingerImage());

                        i.putExtra("item", params);
                        context.startActivity(i);
                    }

                    return true;

                default:
                    break;
            }

            return true;
        });

        popupMenu.show();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public void addSongs(List<Song> data) {

        songs.addAll(data);
        // the filter reads allSongs on its own thread, under the same lock
        synchronized (allSongs) {
            allSongs.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int p) {

        // Without a source, position 4 shows a banner ad
        if (source.equals("")) {

            // The song at index 4 still counts in getItemCount but is drawn as the ad instead of
            // as a song row.
            if (p == 4){
                Log.i("FACEBOOK AD", "getType");
                // This value must match the check in onCreateViewHolder and only has to differ
                // from 0 and 1.
                return 9999999;
            }

        }
        // Null entries give type 0, a progress row; others give type 1, a song row.
        return songs.get(p) != null ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        if (viewType == 9999999){

            AdView adView;
            // The ad is created and loaded once per created holder, not on each bind, using the
            // placement id from the banner string resource.
            adView = new AdView(context, context.getString(R.string.facebook_banner), AdSize.BANNER_HEIGHT_50);
            View bannerView = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.layout_facebook_banner, viewGroup, false);
            LinearLayout adContainer = bannerView.findViewById(R.id.banner_container);

            // Add the ad view to the banner container
            adContainer.addView(adView);

            // Request an ad
            adView.loadAd();

            return new AdViewHolder(bannerView);

        }else {
            if (viewType == 1) {

                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_song_item, viewGroup, false);
                return new SongViewHolder(view);
            } else {

                final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_progressbar, viewGroup, false);
                return new ProgressViewHolder(view);
            }
        }

    }

    private class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(@NonNull View v) {
            super(v);
        }
    }


    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {


        if (holder instanceof SongViewHolder) {

            // mSong is captured by the favorite and custom listeners below, so they act on the
            // song bound at this moment.
            final Song mSong = songs.get(position);


            SongViewHolder mHolder = (SongViewHolder) holder;

            // View, download and size counts arrive as strings and must hold numbers;
            // Double.parseDouble throws NumberFormatException on other text and
            // NullPointerException on null.
            mHolder.views.setText(songHelper.formatCount(Double.parseDouble(mSong.getView())));
            mHolder.download.setText(songHelper.formatCount(Double.parseDouble(mSong.getDownload())));
            mHolder.title.setText(songs.get(position).getTitle());
            mHolder.duration.setText(songs.get(position).getDuration());
            mHolder.size.setText(songHelper.formatSize(Double.parseDouble(mSong.getSize())));

            String artistImage = songs.get(position).getSingerImage();
            String albumImage = songs.get(position).getAlbumImage();

            RequestCreator creator;

            // Tries the singer image first, then the album image, then the launcher icon when both
            // are null or empty.
            if (artistImage != null && !artistImage.isEmpty()) {

                creator = Picasso.get().load(artistImage);
                creator.placeholder(R.mipmap.ic_launcher);
                creator.error(R.drawable.placeholder_song);
            } else {

                if (albumImage != null && !albumImage.isEmpty()) {

                    creator = Picasso.get().load(albumImage);
                    creator.placeholder(R.mipmap.ic_launcher);
                    creator.error(R.drawable.placeholder_song);

                } else {
                    creator = Picasso.get().load(R.mipmap.ic_launcher);
                    creator.error(R.mipmap.ic_launcher);

                }
            }
            creator.into(mHolder.thumbnail);



            // A row counts as playing when the service is playing and the song at
            // AppSettings.selectedIndex in recentSongs has this row's id; that row shows the
            // animated equalizer in place of the thumbnail.
            if (PlayerService.isPlaying() && AppSettings.recentSongs.get(AppSettings.selectedIndex).getId().equals(songs.get(position).getId())) {

                mHolder.thumbnail.setVisibility(View.GONE);
                mHolder.equalizer.setVisibility(View.VISIBLE);
                mHolder.equalizer.animateBars();
            } else {
                // A recycled holder may have shown the equalizer before, so both views and the
                // animation are reset here.
                mHolder.thumbnail.setVisibility(View.VISIBLE);
                mHolder.equalizer.setVisibility(View.GONE);
                mHolder.equalizer.stopBars();
            }


            mHolder.category.setText(songs.get(position).getDisplayName());
            mHolder.songListLayout.setOnClickListener(view -> {

                // The adapter position is read at click time; a position past the end of the
                // current list, as after a filter shrinks it, is ignored.
                if (songs.size() > holder.getAdapterPosition()) {
                    // Maps the visible row back to its index in allSongs before calling back.
                    callback.onItemClick(findPosition(songs.get(holder.getAdapterPosition()).getId()));
                }

            });

            // Reads the holder's position at click time rather than the position given to this
            // bind.
            mHolder.optionButton.setOnClickListener(view -> showPopupMenu(((SongViewHolder) holder).optionButton, holder.getAdapterPosition()));

            mHolder.favButton.setOnClickListener(v -> {

                // Favorite state is read again at tap time, so the button toggles between delete
                // and save and swaps its icon to match.
                if (favoriteManager.isFavorite(mSong.getId())) {
                    favoriteManager.deleteFavorite(mSong.getId());
                    Toast.makeText(context, context.getResources().getString(R.string.removed_fav), Toast.LENGTH_SHORT).show();
                    ((SongViewHolder) holder).favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));

                }else{

                    favoriteManager.saveFavorite(mSong);
                    Toast.makeText(context, context.getResources().getString(R.string.added_fav), Toast.LENGTH_SHORT).show();
                    ((SongViewHolder) holder).favButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_black_24dp));
                }

            });


            // The icon is set on every bind because a recycled holder may still show the previous
            // song's state.
            mHolder.favButton.setImageDrawable(favoriteManager.isFavorite(mSong.getId()) ? context.getResources().getDrawable(R.drawable.ic_favorite_black_24dp) : context.getResources().getDrawable(R.drawable.ic_favorite_border_black_24dp));

                mHolder.customButton.setOnClickListener(v -> {

                    // Hands the bound song to ItemClickHelper for its custom options.
                    songHelper.showCustomOptions(mSong, true);
                    Log.i("TTTT", "Click custom working");
                });


        }

    }

    class SongViewHolder extends RecyclerView.ViewHolder {

        EqualizerView equalizer;
        TextView duration, category;
        TextView views,download,size,title;
        RelativeLayout songListLayout;
        ImageView thumbnail, optionButton, favButton, customButton;


        SongViewHolder(View view) {
            super(view);

            songListLayout = view.findViewById(R.id.ll_songlist);
            views = view.findViewById(R.id.tv_views);
            download = view.findViewById(R.id.tv_download);
            size = view.findViewById(R.id.tv_size);
            title = view.findViewById(R.id.tv_songlist_name);
            duration = view.findViewById(R.id.tv_duration);
            equalizer = view.findViewById(R.id.equalizer_view);

            category = view.findViewById(R.id.tv_songlist_cat);
            thumbnail = view.findViewById(R.id.iv_songlist);
            optionButton = view.findViewById(R.id.iv_songlist_option);
            favButton = view.findViewById(R.id.iv_fav_option);
            customButton = view.findViewById(R.id.iv_custom_option);

            ImageView downloadIcon = view.findViewById(R.id.iv_download_icon);


            // Download count and icon are hidden under the same condition as the download menu
            // entry.
            if(!AppSettings.showRewardAds){
                download.setVisibility(View.GONE);
                downloadIcon.setVisibility(View.GONE);
            }

            applyFont();
        }

        private void applyFont() {
            // The font is read from assets once per created holder and applied to title and
            // category only.
            Typeface regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Battambang-Regular.ttf");
            title.setTypeface(regularTypeface, Typeface.NORMAL);
            category.setTypeface(regularTypeface, Typeface.NORMAL);

        }
    }



    private static class ProgressViewHolder extends RecyclerView.ViewHolder {

        private ProgressViewHolder(View v) {

            super(v);
        }
    }


    public void clear() {

        // Both lists are emptied, allSongs under its lock so a running filter never sees it half
        // cleared; the adapter is not notified here.
        if (songs != null){

            songs.clear();
        }

        if (allSongs != null){

            synchronized (allSongs) {
                allSongs.clear();
            }
        }
    }


    /**
     * Creates one SongFilter on first use and returns that same instance afterwards.
     */
    public Filter getFilter() {

        if (filter == null)
            filter = new SongFilter();

        return filter;
    }


    private class SongFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence sequence) {


            // Runs off the main thread; the query is lowercased once and each title below is
            // lowercased, so matching ignores case, e.g. "lo" matches "Hello".
            sequence = sequence.toString().toLowerCase();
            FilterResults filterResults = new FilterResults();

            if (sequence.toString().length() > 0) {

                ArrayList<Song> songList = new ArrayList<>();

                synchronized (allSongs) {
                    // The size is read once; the lock keeps addSongs and clear from changing
                    // allSongs during the loop.
                    for (int y = 0, z = allSongs.size(); y < z; y++) {

                        if (allSongs.get(y).getTitle().toLowerCase().contains(sequence)) {

                            songList.add(allSongs.get(y));
                        }
                    }
                }
                filterResults.count = songList.size();
                filterResults.values = songList;

            } else {

                synchronized (allSongs) {

                    // A copy, so that songs never becomes the same list as allSongs
                    filterResults.values = new ArrayList<>(allSongs);
                    filterResults.count = allSongs.size();
                }
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

            // Runs on the main thread and swaps songs for the result list; later addSongs calls
            // append to this list as well as to allSongs.
            songs = (ArrayList<Song>) filterResults.values;
            notifyDataSetChanged();
        }
    }
}
