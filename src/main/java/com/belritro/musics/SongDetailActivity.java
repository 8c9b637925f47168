/*
 * Lists the songs of one category, singer or album page by page under its name and image. The
 * QueryParams comes either from push extras or from the serialized "item" extra, and its page is
 * reset to 1. loadSongs runs a MusicFetchTask for the first page, again whenever the endless
 * scroll listener asks while no fetch is running and the end has not been reached, and from the
 * retry button. Each successful page is added to both songs and the adapter and advances the page
 * number. A tap makes songs the player queue when needed and starts PlayerService, and sticky
 * Album events redraw the rows while the screen is started.
 */
package com.belritro.musics;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.callback.ItemClickListener;
import app.callback.SongResultCallback;
import app.model.Album;
import app.model.QueryParams;
import app.model.RequestType;
import app.model.Song;
import app.task.MusicFetchTask;

import com.belritro.utils.AppSettings;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.ItemClickHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the songs of one category, singer or album, a page at a time, under its name and image.
 */
public class SongDetailActivity extends AppCompatActivity {
    private RecyclerView songList;
    private FrameLayout emptyContainer;
    private ProgressBar loadingBar;
    private SongAdapter adapter;
    private ArrayList<Song> songs = new ArrayList<>();
    /**
     * loading blocks overlapping fetches from the scroll listener, and endReached stops paging
     * once the server returns an empty page.
     */
    private Boolean endReached = false, loading = false;
    private ItemClickHelper songPlayer;
    private QueryParams item;
    /**
     * Holds the last failure text; showEmptyState also picks the empty layout by comparing it with
     * the string resources.
     */
    private String errorMessage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_detail);

        if (getIntent().getBooleanExtra("isPush", false)) {
            // A push names the kind of item by the same strings the tabs use.
            String type = getIntent().getStringExtra("type");
            item = new QueryParams();
            // Any type string other than the categories or artist text, including an unknown one,
            // is treated as an album.
            if (type.equals(getString(R.string.categories))) {
                item.setType(RequestType.CATEGORY);
            } else if (type.equals(getString(R.string.artist))) {
                item.setType(RequestType.SINGER);
            } else {
                item.setType(RequestType.ALBUM);
            }
            // The id becomes the query, which MusicFetchTask encodes into the album, singer or
            // category parameter.
            item.setQuery(getIntent().getStringExtra("id"))
                    .setName(getIntent().getStringExtra("name"));
        } else {
            item = (QueryParams) getIntent().getSerializableExtra("item");
        }
        // Paging always starts at page 1, whatever page the passed item held.
        item.setPage(1);

        songPlayer = new ItemClickHelper(this, (position, note) -> {
            // The key joins the request type and its query with "-", so two screens for the same
            // item share one queue.
            String key = item.getType() + "-" + item.getQuery();
            AppSettings.isOnlineQueue = true;
            // Each loaded page grows songs, so after a new page containsAll fails and the queue is
            // rebuilt with the longer list.
            if (!AppSettings.queueKey.equals(key) || !AppSettings.recentSongs.containsAll(songs)) {
                AppSettings.recentSongs.clear();
                AppSettings.recentSongs.addAll(songs);
                AppSettings.queueKey = key;
                AppSettings.isFirstLaunch = true;
            }
            AppSettings.selectedIndex = position;
            Intent serviceIntent = new Intent(this, PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
        });
        songPlayer.applyStatusBar(getWindow());
        songPlayer.applyNavBar(getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar_song_detail);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(item.getName());

        ImageView image = findViewById(R.id.iv_song_detail);
        // Singers get the artist placeholder and every other type gets the song placeholder, both
        // while loading and on error.
        int placeholder = item.getType() == RequestType.SINGER ? R.drawable.placeholder_artist : R.drawable.placeholder_song;
        Picasso.get().load(item.getImage()).placeholder(placeholder).error(placeholder).into(image);

        loadingBar = findViewById(R.id.progressBar);
        emptyContainer = findViewById(R.id.fl_empty);
        songList = findViewById(R.id.rv_song_detail);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page number the listener passes is ignored; the request uses item's own page
                // counter, which advances only on success.
                if (!endReached && !loading) loadSongs();
            }
        });
        adapter = new SongAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                songPlayer.handleClick(position, "");
            }

            @Override
            public void onEmpty() {
            }
        }, "detail");
        songList.setAdapter(adapter);

        // Fetches the first page; later pages come from the scroll listener.
        loadSongs();
    }

    private void loadSongs() {
        // Offline, no request is made and loading stays false, so a later scroll or a retry can
        // try again.
        if (songPlayer.isNetworkAvailable()) {
            loading = true;
            new MusicFetchTask(new SongResultCallback() {
                @Override
                public void onStart() {
                    // Only the first load hides the list, so rows already shown stay visible while
                    // the next page loads.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String status, ArrayList<Song> result) {
                    // "1" is a page of songs, "-1" means there are no more, anything else failed.
                    if (status.equals("1")) {
                        songs.addAll(result);
                        adapter.addSongs(result);
                        // The page advances only on success, so a failed page is requested again
                        // with the same number.
                        item.setPage(item.getPage() + 1);
                    } else if (status.equals("-1")) {
                        endReached = true;
                        errorMessage = getString(R.string.err_no_songs_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    // This always ends a fetch; with songs present it just shows the list, so a
                    // failed later page shows no error.
                    showEmptyState();
                }
            }, item).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
        }
    }

    private void showEmptyState() {
        // For example, if page 2 fails with 20 songs already loaded, the list stays visible and
        // the error text is not shown.
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            return;
        }
        songList.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
        emptyContainer.removeAllViews();
        int layout = R.layout.layout_err_server;
        // The server error layout is the default; only the exact no-songs or no-internet texts
        // choose another.
        if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
            layout = R.layout.layout_err_nodata;
        } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
            layout = R.layout.layout_err_internet;
        }
        View view = getLayoutInflater().inflate(layout, emptyContainer, false);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
        // loadSongs checks neither endReached nor loading, so a retry while online always sends a
        // request.
        view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> loadSongs());
        emptyContainer.addView(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        // As a sticky subscriber, the activity receives the latest sticky Album event as soon as
        // it registers.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album event) {
        // Redraws the rows so the equalizer follows the playing song.
        adapter.notifyDataSetChanged();
        // Removing the handled event keeps a later registration, such as on returning to this
        // screen, from replaying it.
        EventBusProvider.getBus().removeStickyEvent(event);
    }
}
