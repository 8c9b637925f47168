/*
 * Shows a paged list of songs fetched from the server, either sorted by the "sort" argument or
 * filtered by the search box, and starts playback when a row is tapped. onCreateView builds the
 * views and calls setupList, then reload, which hands the shared requestParams to loadSongs; each
 * MusicFetchTask result either appends a page and advances the page number, or records an error
 * that showEmptyState turns into one of three error layouts. Scrolling near the end calls
 * loadSongs again, guarded by the endReached and loading flags, while a search or reload resets
 * the page to 1 so the next result replaces the list. Playback copies the shown songs into the
 * shared AppSettings queue and starts PlayerService. The fragment listens on the event bus only
 * between onStart and onStop.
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.SongAdapter;
import app.callback.ItemClickListener;
import app.callback.SongResultCallback;
import app.model.Album;
import app.model.QueryParams;
import app.model.RequestType;
import app.model.Song;
import app.task.MusicFetchTask;

import com.belritro.musics.PlayerService;
import com.belritro.musics.R;
import com.belritro.utils.AppSettings;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.ItemClickHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByFragment extends Fragment {

    private Context context;
    private RecyclerView songList;
    private FrameLayout emptyContainer;
    private ProgressBar loadingBar;
    private SongAdapter adapter;
    /**
     * The fragment's own copy of every loaded song; showEmptyState checks its size and the play
     * handler copies it into the queue.
     */
    private List<Song> songs;
    /**
     * endReached is set when the server answers "-1" and stops scroll loading until search or
     * reload clears it; loading blocks repeat scroll loads until a result or the no-network branch
     * clears it.
     */
    private Boolean endReached = false, loading = false;
    private ItemClickHelper songPlayer;
    /**
     * One mutable request reused for every fetch: search and reload rewrite type, query and page,
     * and each successful result adds one to the page.
     */
    private QueryParams requestParams = new QueryParams();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Compared against the three error strings in showEmptyState to choose the error layout.
     */
    private String errorMessage = "";
    /**
     * Queue key built at play time from the current query, so each search or sort gets its own
     * queue.
     */
    private String tabKey;
    /** The fetch in flight; a new one cancels it, so each keystroke's answer replaces the last. */
    private AsyncTask<String, Void, String> fetchTask;

    /**
     * Both submitting and every text change start a new search, so results follow typing.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            search(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            search(newText);
            return true;
        }
    };

    /**
     * The sort value is stored under "sort", where setupList and reload read it.
     */
    public static SongByFragment newInstance(String sort) {

        Bundle bundle = new Bundle();
        bundle.putString("sort", sort);

        SongByFragment fragment = new SongByFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void search(String query) {

        if (query.equals("")) {
            requestParams.setType(RequestType.SEARCH_MUSIC)
                    .setPage(1);
        } else {
            // Spaces become %20 before the query is sent, e.g. "slow rock" becomes "slow%20rock".
            query = query.replace(" ", "%20");
            requestParams.setType(RequestType.SEARCH_MUSIC)
                    .setPage(1)
                    .setQuery(query);

        }
        // Cleared so that scroll paging works again for the new query.
        endReached = false;
        loadSongs();

    }

    /**
     * Wires the layout manager, endless scrolling and the adapter; it must run before the first
     * loadSongs, whose callbacks use the adapter.
     */
    private void setupList() {
        String sort = null;
        if (getArguments().getString("sort") != null)
            sort = getArguments().getString("sort");
        // Initialize list view and set the layout manager

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(linearLayoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);

        songList.addOnScrollListener(new EndlessRecyclerScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (endReached || loading) return;
                // Set before the delayed post, so scroll events that arrive while the load is
                // queued are ignored.
                loading = true;
                new Handler().postDelayed(() ->
                                loadSongs()
                        , 1);
            }
        });

        // A tap plays the row through songPlayer with an empty note; the sort text, or "" when
        // there is none, is passed to the adapter.
        adapter = new SongAdapter(context, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                songPlayer.handleClick(position, "");
            }

            @Override
            public void onEmpty() {
            }
        }, sort == null ? "" : sort);

        songList.setAdapter(adapter);
    }

    /**
     * Without a network it only shows the no-internet state; otherwise it starts a fetch for
     * whatever requestParams holds now, page included.
     */
    private void loadSongs() {
        if (songPlayer.isNetworkAvailable()) {
            if (fetchTask != null) fetchTask.cancel(false);
            fetchTask = new MusicFetchTask(new SongResultCallback() {
                @Override
                public void onStart() {
                    // Page 1 means a fresh list, so both song copies are emptied and the list and
                    // error view are hidden while the progress bar shows.
                    if (requestParams.getPage() == 1) {
                        songs.clear();
                        adapter.clear();
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                    }

                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String status, ArrayList<Song> songList) {
                    // A null context means the view was never created, and a null activity that the
                    // fragment has left its host (getString needs it), so the result is dropped.
                    if (context == null || getActivity() == null) return;

                    // Status "1" adds the page; "-1" ends paging; anything else is a server error
                    // that leaves endReached false, so a later scroll can retry.
                    if (status.equals("1")) {
                        songs.addAll(songList);
                        adapter.addSongs(songList);
                        // E.g. after page 1 arrives the page becomes 2, so the next scroll asks
                        // for page 2.
                        requestParams.setPage(requestParams.getPage() + 1);
                    } else if (status.equals("-1")) {
                        endReached = true;
                        errorMessage = getString(R.string.err_no_songs_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }

                    // Clearing loading here lets the next scroll trigger another page.
                    loadingBar.setVisibility(View.GONE);
                    loading = false;

                    showEmptyState();
                }
            }, requestParams).execute();
        } else {
            // With no network, loading is cleared, so a later scroll can retry.
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            showEmptyState();
        }
    }

    /**
     * With a sort argument it restarts as a SORT request for page 1 with the sort text as query;
     * without one it just reloads the current request. Used for the first load and for swipe
     * refresh.
     */
    private void reload() {
        String sort = null;
        if (getArguments().getString("sort") != null) {
            sort = getArguments().getString("sort");
            requestParams.setQuery(sort)
                    .setType(RequestType.SORT)
                    .setPage(1);
            endReached = false;
        }

        loadSongs();
    }

    /**
     * With any songs loaded the list shows; otherwise the error container is rebuilt from scratch
     * on each call, so layouts do not pile up.
     */
    private void showEmptyState() {
        View layout = null;
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            // remove all views in container
            emptyContainer.removeAllViews();

            // Display empty layout depend on error message
            // Inflate appropriate empty layout and init views
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen by comparing errorMessage with each error string's text.
            if (errorMessage.equals(getString(R.string.err_no_songs_found)))
                layout = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                layout = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                layout = inflater.inflate(R.layout.layout_err_server, null);


            TextView mTextView = layout.findViewById(R.id.tv_empty_msg);
            mTextView.setText(errorMessage);

            View mRetryButton = layout.findViewById(R.id.btn_empty_try);
            // Retry repeats the current request as it stands, without resetting the page.
            mRetryButton.setOnClickListener((v) -> {
                loadSongs();
            });

            //Add layout into container
            emptyContainer.addView(layout);
        }
    }

    /**
     * Registering here delivers any pending sticky Album event, and unregistering in onStop keeps
     * events away while the fragment is not started.
     */
    @Override
    public void onStart() {
        super.onStart();
        // register with the event bus
        EventBusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        // unregister from the event bus
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_song_by, container, false);

        // The options menu carries the search box that drives search.
        setHasOptionsMenu(true);
        // context stays null until this point; the fetch result checks it before touching views.
        context = getActivity();

        // init song player callback
        songPlayer = new ItemClickHelper(context, (position, note) -> {
            // E.g. after searching "jazz" the key is "songByTab-jazz".
            tabKey = "songByTab-" + requestParams.getQuery();

            AppSettings.isOnlineQueue = true;
            // The queue is replaced only when the key changes or it lacks some shown song, so
            // replaying from the same list keeps the existing queue; isFirstLaunch marks the new
            // queue.
            if (!AppSettings.queueKey.equals(tabKey) || !AppSettings.recentSongs.containsAll(songs)) {
                AppSettings.recentSongs.clear();
                AppSettings.recentSongs.addAll(songs);
                AppSettings.queueKey = tabKey;
                AppSettings.isFirstLaunch = true;
            }
            AppSettings.selectedIndex = position;
            Intent serviceIntent = new Intent(context, PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            context.startService(serviceIntent);
        });

        // Created before reload, because the fetch's onStart clears this list.
        songs = new ArrayList<>();
        loadingBar = view.findViewById(R.id.progressBar);
        songList = view.findViewById(R.id.rv_latest);
        emptyContainer = view.findViewById(R.id.fl_empty);

        // init swipe to refresh
        swipeRefresh = view.findViewById(R.id.swipe_container);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(() -> {
            // The swipe spinner is hidden at once; the fragment's own progress bar shows the
            // reload.
            swipeRefresh.setRefreshing(false);
            reload();
        });

        // Setup list view and load data
        setupList();
        // First load of the list; it runs after setupList so the adapter exists.
        reload();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items from earlier menus so only the search menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        ((SearchView) menu.findItem(R.id.menu_search_home).getActionView())
                .setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A sticky Album event posted on the bus makes every row rebind on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album event) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Because the event is sticky, remove the stick event to avoid subsequent triggers
        EventBusProvider.getBus().removeStickyEvent(event);
    }
}
