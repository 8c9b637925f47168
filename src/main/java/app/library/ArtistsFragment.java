/*
 * Shows singers in a three-column, paged grid with an action-bar search box, and opens
 * SongDetailActivity with a SINGER request for a tapped one. onCreateView sets context, the click
 * helper, the list and the grid layout manager before setupRecycler installs them with the adapter
 * and listeners, then loads page 1. Typed text resets page and noMoreData and calls loadArtists at
 * once, while the scroll listener posts it. loadArtists cancels the previous SingerFetchTask and
 * starts one for the current query and page. Its callback clears the grid on page 1, appends
 * results, or records an error for showState.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.callback.CategoryListCallback;
import app.model.Category;
import app.model.QueryParams;
import app.model.RequestType;
import app.task.SingerFetchTask;

import com.belritro.musics.R;
import com.belritro.musics.SongDetailActivity;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.ItemTouchListener;

import java.util.ArrayList;
import java.util.List;

public class ArtistsFragment extends Fragment {


    private RecyclerView recyclerView;
    private CategoryAdapter adapter;

    private GridLayoutManager layoutManager;

    private ItemClickHelper clickHelper;

    private String errorMessage = "";


    /**
     * Next page to request; reset to 1 by search and raised by one after each successful result.
     */
    private int page = 1;
    /**
     * Starts empty, so the first load from onCreateView is unfiltered; search stores typed text
     * with spaces as %20, e.g. "a b" becomes "a%20b".
     */
    private String query = "";
    /**
     * noMoreData is set by a -1 result and cleared by search; loading covers a scroll load from
     * its queuing to its result.
     */
    private Boolean noMoreData = false, loading = false;
    /**
     * Mirrors the adapter's items in order; a tap's position is used as an index into it.
     */
    private List<Category> artists;
    /** The fetch in flight; a new one cancels it, so each keystroke's answer replaces the last. */
    private AsyncTask<String, Void, String> fetchTask;

    private ProgressBar loadingBar;
    private FrameLayout emptyContainer;

    private Context context;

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
     * Unlike the scroll path, this runs loadArtists at once instead of through a Handler post, so
     * each keystroke starts a fetch immediately.
     */
    private void search(String newText) {
        query = newText.replace(" ", "%20");
        page = 1;
        noMoreData = false;
        loadArtists();

    }

    /**
     * Expects context, clickHelper and layoutManager to be set already; onCreateView builds the
     * grid layout manager before calling this.
     */
    private void setupRecycler() {

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.addOnItemTouchListener(new ItemTouchListener(context, (view, position) -> clickHelper.handleClick(position, "")));

        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                //没有更多数据或正在加载就停止加载
                if (noMoreData || loading) {
                    return;
                }
                // Set before posting so a second scroll event before the load runs is dropped.
                loading = true;
                new Handler().postDelayed(ArtistsFragment.this::loadArtists, 0);

            }
        });

        adapter = new CategoryAdapter(context);
        recyclerView.setAdapter(adapter);

    }

    private void loadArtists() {
        // Without network no task starts; the no-internet text is shown and loading is cleared so
        // scrolling can try again.
        if (clickHelper.isNetworkAvailable()) {
            if (fetchTask != null) fetchTask.cancel(false);
            fetchTask = new SingerFetchTask(new CategoryListCallback() {
                @Override
                public void onStart() {
                    // Page 1 empties the adapter and artists together; no visibility change
                    // happens here, so the old views stay until showState.
                    if (page == 1) {
                        adapter.clear();
                        artists.clear();
                    }
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override

                public void onResult(String result, ArrayList<Category> singersList) {
                    // dropped once the fragment has left its host, as getString needs it
                    if (getActivity() == null) return;

                    // A result of 1 appends to both lists and advances page, with no
                    // notifyDataSetChanged in this callback; -1 ends paging; other codes mean a
                    // server error and page stays, so the next attempt repeats it.
                    if (result.equals("1")) {
                        artists.addAll(singersList);
                        adapter.addItems(singersList);
                        page++;
                    } else if (result.equals("-1")) {
                        noMoreData = true;
                        errorMessage = getString(R.string.err_no_artist_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    // loading must be false before showState, which returns without changes while
                    // it is set.
                    loadingBar.setVisibility(View.GONE);
                    loading = false;
                    showState();
                }
            }, query, page).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            loading = false;
            showState();

        }

    }

    private void showState() {
        // Nothing changes while a scroll load is pending; onResult and the no-network branch clear
        // loading before they call this.
        if (loading == false) {
            if (artists.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyContainer.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyContainer.setVisibility(View.VISIBLE);
                emptyContainer.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // 手动使用参数生成View实例对象
                View view = inflater.inflate(R.layout.layout_err_nodata, null);
                // view starts as the no-data layout, so a layout exists even when errorMessage
                // matches none of the three strings.
                if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                    view = inflater.inflate(R.layout.layout_err_nodata, null);
                } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                    view = inflater.inflate(R.layout.layout_err_internet, null);
                } else if (errorMessage.equals(getString(R.string.err_server))) {
                    view = inflater.inflate(R.layout.layout_err_server, null);
                }
                TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
                tv_msg.setText(errorMessage);
                // Retry reloads with the current query and page, unlike the albums screen, which
                // restarts from an empty search.
                view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                    loadArtists();
                });

                emptyContainer.addView(view);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 添加搜索框
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // Uses the same flags as the other search screens, set on the MenuItem directly; the view
        // collapses back into its icon when closed.
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);


        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_artist, container, false);

        // context comes from getContext() here, while the other fragments use getActivity(); setupRecycler and
        // clickHelper both use this value.
        context = getContext();
        //点击监听器
        clickHelper = new ItemClickHelper(context, (position, note) -> {
            // Builds a SINGER request from the artist at the tapped position in artists: its id as
            // the query, plus name and image.
            Intent intent = new Intent(context, SongDetailActivity.class);
            QueryParams item = new QueryParams();
            item.setType(RequestType.SINGER);
            item.setQuery(artists.get(position).getId());
            item.setName(artists.get(position).getName());
            item.setName(artists.get(position).getName());
            item.setImage(artists.get(position).getImage());
            intent.putExtra("item", item);
            startActivity(intent);

        });

        artists = new ArrayList<>();

        loadingBar = v.findViewById(R.id.progressBar);
        emptyContainer = v.findViewById(R.id.fl_empty);

        recyclerView = v.findViewById(R.id.recyclerView);

        // Three columns; placeholder rows span all of them, and other items take one cell each.
        layoutManager = new GridLayoutManager(context, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapter.isPlaceholder(position) ? layoutManager.getSpanCount() : 1);
            }
        });

        setupRecycler();

        setHasOptionsMenu(true);
        loadArtists();

        return v;
    }

}
