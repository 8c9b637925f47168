/*
 * Shows the songs stored as favorites and starts playback from them. loadSongs posts
 * LoadFavoritesTask to start a moment later. The task's onPreExecute clears the list and shows
 * progress, doInBackground reads favorites from SongDatabaseHelper, and onPostExecute fills songs,
 * gives them to the adapter and chooses between the list and the empty view. A tap makes songs the
 * shared play queue in AppSettings, flagged as online, and starts PlayerService. The search item
 * filters the adapter, and sticky Album events refresh the rows.
 */
package app.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Song;

import com.belritro.musics.PlayerService;
import com.belritro.musics.R;
import com.belritro.utils.AppSettings;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SongDatabaseHelper;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FavoritesFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private SongAdapter adapter;
    private ItemClickHelper playbackHandler;
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<Song> songs;
    private SongDatabaseHelper songRepository;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    private Context context;
    private String queueKey = "favorite";
    /** The load in flight; a new one cancels it, so a refresh lists each song once. */
    private AsyncTask<String, String, String> loadTask;

    /**
     * Filters on every keystroke as well as on submit; returning true marks the query as handled.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            filterSongs(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            filterSongs(s);

            return true;
        }
    };

    /**
     * Each space becomes %20 before filtering, so "my love" becomes "my%20love". This needs the
     * search view stored by onCreateOptionsMenu and only filters while that view is expanded.
     */
    private void filterSongs(String query) {
        query = query.replace(" ", "%20");
        if (adapter != null) {
            if (!searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
        }
    }


    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setNestedScrollingEnabled(false);
        this.adapter = new SongAdapter(context, new ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                playbackHandler.handleClick(index, "");


            }

            @Override
            public void onEmpty() {

            }

        }, "fav");
        this.recyclerView.setAdapter(this.adapter);
    }

    private void loadSongs() {
        // The Handler is bound to the calling thread's looper, which is the main thread from
        // onCreateView or the refresh listener. The 1 ms delay starts the task after the current
        // call returns, and the cancel inside the posted block only affects whichever task is
        // stored when the block runs.
        new Handler().postDelayed(() -> {
            if (loadTask != null) loadTask.cancel(false);
            loadTask = new LoadFavoritesTask().execute();
        }, 1);
    }

    public FavoritesFragment() {
    }


    /**
     * No message text is set here, so the no-data layout shows its own text; removeAllViews keeps
     * a single copy.
     */
    private void updateEmptyView() {
        if (songs.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);

            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customNoData = inflater.inflate(
                    R.layout.layout_err_nodata, null);
            customNoData.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(customNoData);
        }

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        context = getActivity();
        songRepository = new SongDatabaseHelper(context);
        // Another list, or a list loaded anew, replaces the shared play queue; the same list only
        // updates the selected index.
        playbackHandler = new ItemClickHelper(getActivity(), (index, note) -> {
            // Favorites are flagged as an online queue, whereas the downloads list clears this
            // flag.
            AppSettings.isOnlineQueue = true;
            if (!AppSettings.queueKey.equals(queueKey) || !AppSettings.recentSongs.containsAll(songs)) {
                AppSettings.recentSongs.clear();
                AppSettings.recentSongs.addAll(songs);
                AppSettings.queueKey = queueKey;
                AppSettings.isFirstLaunch = true;
            }
            AppSettings.selectedIndex = index;
            Intent svc = new Intent(context, PlayerService.class);
            svc.setAction("action.ACTION_PLAY");
            context.startService(svc);
        });
        songs = new ArrayList<>();
        emptyContainer = view.findViewById(R.id.fl_empty);
        progressBar = view.findViewById(R.id.progressBar);
        // Hidden until onPreExecute shows it, because the load starts only after the posted delay.
        progressBar.setVisibility(View.GONE);
        recyclerView = view.findViewById(R.id.rv_song_by_cat);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            loadSongs();
        });
        setupRecycler();
        loadSongs();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();

        menuInflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        this.searchView = searchView;
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album data) {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBusProvider.getBus().removeStickyEvent(data);

    }

    private final class LoadFavoritesTask extends AsyncTask<String, String, String> {
        private ArrayList<Song> dbSongs;

        @Override
        protected String doInBackground(String... params) {
            // Only the database read runs here, off the main thread.
            dbSongs = songRepository.getFavorites();
            // Runs off the main thread; songs is filled and handed to the adapter in onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // Proceeds only when onCreateView has stored the activity; dbSongs is appended to the
            // list that onPreExecute emptied.
            if (context != null) {
                songs.addAll(dbSongs);
                adapter.addSongs(songs);
                updateEmptyView();
            }
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (songs != null) {
                songs.clear();
            }
            if (adapter != null) {
                adapter.clear();
            }
        }
    }
}
