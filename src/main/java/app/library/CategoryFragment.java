/*
 * Shows playlists in a two-column, paged grid, filters the loaded items from the search box on
 * submit, and opens SongDetailActivity with a CATEGORY request for a tapped item. onCreateView
 * sets up the click helper, list, grid and listeners and calls loadCategories for page 1; the
 * scroll listener posts further loads until noMoreData is set. Each successful page is appended to
 * categories, and refreshAdapter either installs a new AlbumAdapter2 over that list or only
 * notifies the current one. showState then shows the grid, or an error layout with a retry button
 * when nothing is loaded.
 */
package app.library;

import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter2;
import app.callback.PlaylistListCallback;
import app.model.Playlist;
import app.model.QueryParams;
import app.model.RequestType;
import app.task.CategoryFetchTask;

import com.belritro.musics.R;
import com.belritro.musics.SongDetailActivity;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.ItemTouchListener;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {


    private RecyclerView recyclerView;
    private AlbumAdapter2 adapter;

    private GridLayoutManager layoutManager;

    private ItemClickHelper clickHelper;

    private String errorMessage = "";


    /**
     * Next page for CategoryFetchTask; raised by one after each successful result and never reset
     * in this class.
     */
    private int page = 1;

    /**
     * noMoreData is set by a -1 result; loading is set by the scroll path and not cleared in this
     * class, so after the first scroll load refreshAdapter only notifies.
     */
    private Boolean noMoreData = false, loading = false;
    /**
     * Every loaded playlist in order; each new AlbumAdapter2 is built over this list.
     */
    private ArrayList<Playlist> categories;
    private ProgressBar loadingBar;
    private FrameLayout emptyContainer;
    /**
     * Set in onCreateOptionsMenu; the submit handler reads its iconified state.
     */
    private SearchView searchView;

    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Filtering runs only on submit and only while the adapter exists and searchView.isIconified()
            // is false; text changes return false and do nothing.
            if (adapter != null && !searchView.isIconified()) {
                // No fetch starts here; the query goes only to the adapter's filter.
                adapter.getFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;

        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves text changes to the SearchView's default handling.
            return false;
        }
    };

    private void loadCategories() {
        if (clickHelper.isNetworkAvailable()) {
            // No handle to the task is kept, so nothing cancels an earlier fetch; the call asks
            // for the current page with an empty string as its second argument.
            new CategoryFetchTask(new PlaylistListCallback() {
                @Override
                public void onStart() {
                    // Only while nothing is loaded does the spinner replace the grid and empty
                    // views; later pages leave the grid on screen.
                    if (categories.size() == 0) {
                        categories.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String result, ArrayList<Playlist> songList) {
                    // Results that arrive after the fragment has lost its host are dropped, so getString()
                    // and the views are not touched.
                    if (getActivity() == null) return;
                    // On 1 the page counter moves on before the items are appended and the adapter
                    // refreshed; -1 ends paging; other codes mean a server error.
                    if (result.equals("1")) {
                        page++;
                        categories.addAll(songList);
                        refreshAdapter();
                    } else if (result.equals("-1")) {
                        noMoreData = true;
                        errorMessage = getString(R.string.err_no_playlist_found);
                    } else {
                        errorMessage = getString(R.string.err_server);
                    }
                    // the footer spins only while a further page may come
                    if (!result.equals("1") && adapter != null) adapter.hideProgressBar();
                    showState();

                }
            }, page, "").execute();

        } else {
            // Without network no task runs; showState shows the internet layout only if nothing
            // has loaded yet.
            errorMessage = getString(R.string.err_internet_not_conn);
            showState();

        }

    }

    /**
     * When loading is false a new AlbumAdapter2 over categories replaces the current adapter and
     * showState runs again; during a scroll load the existing adapter is only notified.
     */
    private void refreshAdapter() {
        if (loading == false) {
            adapter = new AlbumAdapter2(getActivity(), categories);
            recyclerView.setAdapter(adapter);
            showState();

        } else {
            adapter.notifyDataSetChanged();
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category, container, false);
        //点击监听器
        clickHelper = new ItemClickHelper(getActivity(), (position, note) -> {
            Intent intent = new Intent(getActivity(), SongDetailActivity.class);
            // Builds a CATEGORY request whose id, name and image come from adapter.getItem at the
            // tapped position, not from categories.
            QueryParams item = new QueryParams();
            item.setType(RequestType.CATEGORY);
            item.setQuery(adapter.getItem(position).getId());
            item.setName(adapter.getItem(position).getName());
            item.setName(adapter.getItem(position).getName());
            item.setImage(adapter.getItem(position).getImage());
            intent.putExtra("item", item);
            startActivity(intent);
        });

        categories = new ArrayList<>();
        emptyContainer = v.findViewById(R.id.fl_empty);
        loadingBar = v.findViewById(R.id.progressBar);

        recyclerView = v.findViewById(R.id.recycler_view);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Footer rows span both columns; other items take one cell.
                return (adapter.isFooterPosition(position) ? layoutManager.getSpanCount() : 1);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        //点击监听器
        recyclerView.addOnItemTouchListener(new ItemTouchListener(getActivity(), new ItemTouchListener.OnItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                clickHelper.handleClick(position, "");
            }
        }));

        //滚动监听器
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int current_page, int totalItemsCount) {
                //没有更多数据就停止加载
                if (noMoreData == false) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // loading is set inside the posted runnable, just before
                            // loadCategories, so refreshAdapter takes its notify branch for the
                            // result.
                            loading = true;
                            loadCategories();
                        }
                    }, 0);
                } else {
                    // Once paging has ended, each further scroll callback only hides the footer
                    // spinner.
                    adapter.hideProgressBar();
                }
            }
        });

        // First load, page 1; the adapter is created when its result arrives.
        loadCategories();

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 添加搜索框
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    /**
     * Hides the loading bar on every call, then shows the grid if anything is loaded or the error
     * layout for errorMessage.
     */
    public void showState() {
        loadingBar.setVisibility(View.GONE);

        if (categories.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls from stacking error layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tv_msg = view.findViewById(R.id.tv_empty_msg);
            tv_msg.setText(errorMessage);
            // Retry asks again for the current page, which is still the one that failed.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(v -> {
                loadCategories();
            });
            emptyContainer.addView(view);
        }
    }
}
