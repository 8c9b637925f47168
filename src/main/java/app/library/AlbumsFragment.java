/*
 * Shows a two-column, paged grid of albums, optionally limited to one Singer passed in through
 * newInstance, with an action-bar search box. onCreateView builds the click helper, list and
 * views, then search("") starts the first load; typed text, the scroll listener and the retry
 * button also lead to loadAlbums. That method cancels any fetch in flight and starts an
 * AlbumFetchTask for the current query, singer id and page. Its callback clears the grid on page
 * 1, appends results and advances page, or records an error for showState. page, noMoreData,
 * loading and errorMessage carry the state between these steps.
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
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.callback.AlbumListCallback;
import app.model.Album;
import app.model.QueryParams;
import app.model.RequestType;
import app.model.Singer;
import app.task.AlbumFetchTask;

import com.belritro.musics.MainActivity;
import com.belritro.musics.R;
import com.belritro.musics.SongDetailActivity;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.ItemTouchListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;

    private GridLayoutManager layoutManager;

    private ItemClickHelper clickHelper;
    /**
     * Search text as handed to the fetch task, with each space replaced by %20; stays null until
     * search first runs.
     */
    private String query;
    /**
     * Text of the last failure; showState picks its error layout by comparing this with the
     * no-albums, no-internet and server error strings.
     */
    private String errorMessage = "";


    /**
     * Next page to ask for: 1 on each new search, then one higher after every successful result,
     * so two good loads leave it at 3.
     */
    private int page = 1;
    /**
     * noMoreData stops the scroll listener after a -1 result; loading blocks further scroll loads
     * while one is queued or running.
     */
    private Boolean noMoreData = false, loading = false;
    private ArrayList<Album> albums;
    /** The fetch in flight; a new one cancels it, so each keystroke's answer replaces the last. */
    private AsyncTask<String, Void, String> fetchTask;
    private CircularProgressBar loadingBar;
    private FrameLayout emptyContainer;
    private Singer item = null;

    private Context context;


    /**
     * Stores the singer under ITEM_PRODUCTION, the key setupRecycler reads back to filter the
     * fetch and set the action bar title.
     */
    static AlbumsFragment newInstance(Singer item) {
        AlbumsFragment f = new AlbumsFragment();
        Bundle args = new Bundle();
        args.putSerializable("ITEM_PRODUCTION", item);
        f.setArguments(args);
        return f;
    }

    //请求搜索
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

    private void search(String newText) {
        // Only spaces are encoded, e.g. "red moon" becomes "red%20moon"; other characters go
        // through as typed.
        query = newText.replace(" ", "%20");
        // A new query always starts from page 1, which makes onStart clear the old list instead of
        // appending to it, and may page on again.
        page = 1;
        noMoreData = false;
        // Posted with a 1 ms delay on the current thread's looper, so the load runs after the
        // current listener or onCreateView call has returned.
        new Handler().postDelayed(AlbumsFragment.this::loadAlbums, 1);
    }

    private void setupRecycler() {

        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        //点击监听器
        recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), (view, position) -> clickHelper.handleClick(position, "")));
        //滚动监听器
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
            // current_page and totalItemsCount are ignored here; the fragment's own page field
            // decides what is fetched.
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {

                //没有更多数据或正在加载就停止加载
                if (noMoreData || loading) {
                    return;
                }
                // Set before posting so that scroll events arriving before loadAlbums runs are
                // dropped.
                loading = true;

                new Handler().postDelayed(AlbumsFragment.this::loadAlbums, 1);

            }
        });

        adapter = new AlbumAdapter(context);
        recyclerView.setAdapter(adapter);

        if (getArguments() != null) {
            item = (Singer) getArguments().getSerializable("ITEM_PRODUCTION");
            androidx.appcompat.app.ActionBar actionBar = ((MainActivity) context).getSupportActionBar();
            // The singer's name becomes the title; the cast requires a MainActivity host, and a
            // null name shows as "null".
            if (actionBar != null) {
                actionBar.setTitle(item.getName() + "");
            }
        }

    }

    private void loadAlbums() {
        // Without network no task starts: the no-internet text goes to showState and loading is
        // cleared so a later scroll can try again.
        if (clickHelper.isNetworkAvailable()) {
            if (fetchTask != null) fetchTask.cancel(false);
            fetchTask = new AlbumFetchTask(new AlbumListCallback() {
                @Override
                public void onStart() {
                    // Only page 1, a fresh search, empties the adapter and albums together; they
                    // must stay in step because a tap's position indexes albums.
                    if (page == 1) {
                        adapter.clear();
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResult(String result, ArrayList<Album> albumsList) {
                    // dropped once the fragment has left its host, as getString needs it
                    if (getActivity() == null) return;
                    // A result of 1 appends the page to both lists and advances page; -1 ends
                    // paging; anything else is a server error and page stays, so the next scroll
                    // asks for the same page again.
                    if (result.equals("1")) {
                        albums.addAll(albumsList);
                        adapter.addItems(albumsList);
                        adapter.notifyDataSetChanged();
                        page++;
                    } else if (result.equals("-1")) {
                        noMoreData = true;
                        errorMessage = getString(R.string.err_no_albums_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    showState();
                }
            }, query, (item != null ? item.getId() : ""), page).execute(String.valueOf(page));

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            showState();
        }
    }

    /**
     * Shows the grid when any album is loaded; otherwise fills the empty container with the layout
     * matching errorMessage, its text and a retry button.
     */
    private void showState() {
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
            tv_msg.setText(errorMessage);
            // Retry starts over with an empty query at page 1, dropping any typed search text.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                search("");
            });
            emptyContainer.addView(view);
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_albums, container, false);
        // The host activity; setupRecycler passes it to the adapter and casts it for the action
        // bar, so it must be set before that call.
        context = getActivity();
        //点击监听器
        clickHelper = new ItemClickHelper(getActivity(), (position, note) -> {
            // Builds the detail request from the album at the tapped position in albums, with type
            // ALBUM and the album's id as the query.
            Intent intent = new Intent(getActivity(), SongDetailActivity.class);
            QueryParams item = new QueryParams();
            item.setType(RequestType.ALBUM);
            item.setQuery(albums.get(position).getId());
            item.setName(albums.get(position).getName());
            item.setName(albums.get(position).getName());
            item.setImage(albums.get(position).getImage());
            intent.putExtra("item", item);
            startActivity(intent);

        });

        albums = new ArrayList<>();

        loadingBar = v.findViewById(R.id.pb_albums);
        emptyContainer = v.findViewById(R.id.fl_empty);

        recyclerView = v.findViewById(R.id.rv_albums);
        setupRecycler();

        search("");

        setHasOptionsMenu(true);

        return v;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 添加搜索框
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

}
