/*
 * Shows recently played songs from the local song database in a vertical list and plays a tapped
 * song through PlayerService, using a shared queue in AppSettings. Each load runs
 * LoadRecentSongsTask. Its onPreExecute clears the list and adapter on the main thread,
 * doInBackground calls getRecentSongs with AppSettings.pageSize, and onPostExecute fills
 * recentSongs, hands them to the adapter and updates the empty state. A load starts when the view
 * is created and on each swipe-to-refresh. While the fragment is started it is registered on the
 * event bus and redraws its rows when a sticky Album event arrives.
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

public class RecentSongsFragment extends Fragment {

    private final class LoadRecentSongsTask extends AsyncTask<String, String, String> {
        /**
         * Filled off the main thread and read only in onPostExecute, which AsyncTask runs on the
         * main thread after doInBackground returns.
         */
        private ArrayList<Song> temp;

        @Override
        protected String doInBackground(String... strings) {
            temp = recentSongsLoader.getRecentSongs(true, AppSettings.pageSize);
            // The list is filled on the main thread in onPostExecute; onPreExecute cleared it first,
            // so each run gives a fresh list and not one added to the old list.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (context != null) {
                recentSongs.addAll(temp);
                // The adapter receives the whole refreshed list after onPreExecute emptied it.
                recentAdapter.addSongs(recentSongs);
                updateEmptyState();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            if (recentSongs != null) {
                recentSongs.clear();
            }
            if (recentAdapter != null) {
                recentAdapter.clear();
            }
        }
    }


    /**
     * Written to AppSettings.queueKey to record that the shared queue was built from this screen.
     */
    private final String queueKey = "recent";
    private Context context;
    private SongAdapter recentAdapter;
    private SongDatabaseHelper recentSongsLoader;
    private FrameLayout emptyView;
    private RecyclerView recentView;
    private ArrayList<Song> recentSongs;
    private ProgressBar progressBar;
    private SearchView searchView;
    private ItemClickHelper itemClickHelper;
    private SwipeRefreshLayout swipeRefresh;
    /** The load in flight; a new one cancels it, so a refresh lists each song once. */
    private AsyncTask<String, String, String> loadTask;


    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (recentAdapter != null) {
            if (!searchView.isIconified()) {
                recentAdapter.getFilter().filter(query);
                recentAdapter.notifyDataSetChanged();
            }
            }
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recent_songs, container, false);
        setHasOptionsMenu(true);
        this.context = getActivity();
        this.recentSongsLoader = new SongDatabaseHelper(getActivity());
        this.itemClickHelper = new ItemClickHelper(getActivity(), (position, note) -> {


            // Every tap marks the queue as online, whether or not the queue itself is replaced
            // below.
            AppSettings.isOnlineQueue = true;

            // The shared queue is replaced only when playback switches to this screen or the list was
            // loaded anew, so tapping again within the same list keeps the queue already loaded.
            if (!AppSettings.queueKey.equals(queueKey) || !AppSettings.recentSongs.containsAll(recentSongs)) {
                AppSettings.recentSongs.clear();
                AppSettings.recentSongs.addAll(recentSongs);
                AppSettings.queueKey = queueKey;
                AppSettings.isFirstLaunch = true;

            }
            // Example: if the queue key is already "recent" and the queue holds every current
            // song, a tap on row 3 only sets selectedIndex to 3. Otherwise the queue is first
            // rebuilt from recentSongs and isFirstLaunch is set.
            AppSettings.selectedIndex = position;
            // The play intent carries no song; the queue and index set above are in place before
            // it is sent.
            Intent intent = new Intent(context, PlayerService.class);
            intent.setAction("action.ACTION_PLAY");
            context.startService(intent);
        });
        this.recentSongs = new ArrayList<>();
        this.emptyView = rootView.findViewById(R.id.fl_empty);
        this.recentView = rootView.findViewById(R.id.rv_recent);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.swipeRefresh = rootView.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; the task's own progress bar shows the reload
                // instead.
                swipeRefresh.setRefreshing(false);
                loadRecentSongs();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recentView.setLayoutManager(layoutManager);
        this.recentView.setItemAnimator(new DefaultItemAnimator());
        this.recentView.setHasFixedSize(true);
        this.recentView.setNestedScrollingEnabled(false);
        this.recentAdapter = new SongAdapter(this.context, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                itemClickHelper.performClick(position, "");
            }

            @Override
            public void onEmpty() {
            }
        }, "online");
        this.recentView.setAdapter(this.recentAdapter);
        loadRecentSongs();
        return rootView;
    }

    private void loadRecentSongs() {
        // The 1 ms delay starts the load from the main thread's queue rather than inside
        // onCreateView or the refresh callback.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // cancel(false) lets a running read finish, but AsyncTask then calls onCancelled
                // instead of onPostExecute. The old task's songs are therefore never added, and
                // only the newest task fills the list.
                if (loadTask != null) loadTask.cancel(false);
                loadTask = new LoadRecentSongsTask().execute();
            }
        }, 1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search_home);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        this.searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        this.searchView.setOnQueryTextListener(this.queryListener);
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Sticky events reach this method even when they were posted before the register call in
     * onStart. Removing the event after the redraw keeps the same Album from triggering another
     * redraw at the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album album) {
        this.recentAdapter.notifyDataSetChanged();
        EventBusProvider.getBus().removeStickyEvent(album);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts from onStart until onStop, so bus events are handled only while the
        // fragment is started.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void updateEmptyState() {
        if (recentSongs.size() > 0) {
            recentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.layout_err_nodata, null);
            // Retry is hidden because reloading is done by swiping down. No message text is set
            // here, so the layout's own text shows.
            view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyView.addView(view);
        }
        // This runs on both branches, so the progress bar shown in onPreExecute is hidden once
        // every load finishes.
        progressBar.setVisibility(View.GONE);
    }
}
