/*
 * Shows singers from the server as a two-column grid, fetched one page at a time by
 * ProductionFetchTask, and opens an AlbumsFragment for the tapped singer. onCreateView resets the
 * paging state and starts the first load. The endless scroll listener calls loadAlbums again for
 * each later page. Each result flows through onResult into albums, then showAlbums and
 * updateViewState. The fields page, loading, noMorePages and errorMessage are shared by these
 * callbacks, and errorMessage decides which empty layout updateViewState inflates. Submitting a
 * search query filters the adapter in place.
 */
package app.library;

import android.content.Context;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter3;
import app.callback.SingerListCallback;
import app.model.Singer;
import app.task.ProductionFetchTask;

import com.belritro.musics.R;
import com.belritro.utils.AppSettings;
import com.belritro.utils.EndlessRecyclerScrollListener;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.ItemTouchListener;

import java.util.ArrayList;

public class AlbumsFragment2 extends Fragment {


    private ProgressBar progressBar;
    private RecyclerView albumsView;
    private FrameLayout emptyView;
    /**
     * Backing list for the adapter; every successful page is appended here, so it holds all pages
     * fetched since the view was created.
     */
    private ArrayList<Singer> albums;
    /**
     * Next page number to request. It goes up by one only after a page arrives with status "1", so
     * a failed or empty fetch leaves it on the same page.
     */
    private int page;
    /**
     * Set once the server answers "-1", so scrolling stops asking for more pages; a new view
     * clears it.
     */
    private Boolean noMorePages = false;
    private GridLayoutManager gridLayoutManager;
    private ItemClickHelper itemClickHelper;
    /**
     * False until the first scroll-triggered load. While it is false, showAlbums builds a new
     * adapter; after that it only notifies the existing one. Only onCreateView sets it back to
     * false.
     */
    private Boolean loading = false;
    private AlbumAdapter3 albumAdapter;
    private SearchView searchView;
    /**
     * Last failure message. updateViewState reads it only when albums is empty and matches it
     * against the three error strings to pick a layout.
     */
    private String errorMessage = "";

    public AlbumsFragment2() {
        this.page = 1;
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            return false;
        }


        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering runs only on submit and only while the search field is expanded;
            // onQueryTextChange returning false leaves typing to the default handling. Returning
            // true marks the submit as handled.
            if (albumAdapter != null) {
            if (!searchView.isIconified()) {
                albumAdapter.getFilter().filter(query);
                albumAdapter.notifyDataSetChanged();
            }
            }
            return true;
        }
    };


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the search item from
        // menu_search remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search_home), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search_home).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_production, container, false);
        this.albums = new ArrayList<>();
        // A view created again (back from a singer's albums) loads its new list from page 1.
        this.page = 1;
        this.loading = false;
        this.noMorePages = false;
        // A tap replaces the R.id.fragment container with the singer's albums and keeps this
        // fragment on the back stack, so Back returns here and onCreateView runs again.
        this.itemClickHelper = new ItemClickHelper(getActivity(), (position, note) -> {
            AlbumsFragment albumsFragment = AlbumsFragment.newInstance(albumAdapter.getItem(position));
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment, albumsFragment, "findThisFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        });

        this.emptyView = rootView.findViewById(R.id.fl_empty);
        this.progressBar = rootView.findViewById(R.id.progressBar);
        this.albumsView = rootView.findViewById(R.id.rv_albums);
        this.gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        // The footer row spans both columns while every album takes one. For example, with a span
        // count of 2, a footer at position 10 gets 2 and the album at position 9 gets 1.
        this.gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return albumAdapter.isFooter(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        this.albumsView.setLayoutManager(this.gridLayoutManager);
        this.albumsView.setItemAnimator(new DefaultItemAnimator());
        this.albumsView.setHasFixedSize(true);
        this.albumsView.addOnItemTouchListener(new ItemTouchListener(getActivity(), (view, position) -> itemClickHelper.performClick(position, "")));
        this.albumsView.addOnScrollListener(new EndlessRecyclerScrollListener(this.gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMorePages) {
                    // Posting with zero delay runs the load on a later pass of the main thread's
                    // queue instead of inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loading = true;
                            loadAlbums();
                        }
                    }, 0);
                } else {
                    albumAdapter.hideProgress();
                }
            }
        });
        loadAlbums();
        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadAlbums() {
        if (itemClickHelper.isNetworkAvailable()) {
            new ProductionFetchTask(new SingerListCallback() {
                @Override
                public void onResult(String status, ArrayList<Singer> singers) {
                    // A result that arrives after the fragment has left its activity is dropped,
                    // since getString and the views need an attached fragment.
                    if (getActivity() != null) {
                        // "1" means a page came back. "-1" means nothing more; that sets the
                        // no-data message. Any other status is a server error.
                        if (status.equals("1")) {
                            // Example: the first load asks for page 1; on status "1" page becomes
                            // 2, and the next scroll asks for page 2.
                            page++;
                            albums.addAll(singers);
                            showAlbums();
                        } else if (status.equals("-1")) {
                            noMorePages = true;
                            errorMessage = getString(R.string.err_no_playlist_found);
                        } else {
                            errorMessage = getString(R.string.err_server);
                        }
                        // the footer spins only while a further page may come
                        if (!status.equals("1") && albumAdapter != null) albumAdapter.hideProgress();
                        updateViewState();
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen progress bar shows only while no album is loaded yet; later
                    // pages rely on the adapter's footer spinner.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyView.setVisibility(View.GONE);
                        albumsView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, page, "").execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateViewState();
        }
    }

    private void showAlbums() {
        if (!loading) {
            albumAdapter = new AlbumAdapter3(getActivity(), albums);
            albumsView.setAdapter(albumAdapter);
            updateViewState();
        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }

    private void updateViewState() {
        this.progressBar.setVisibility(View.GONE);
        // With at least one album the list stays visible even after an error, so a failed later
        // page leaves the loaded items on screen.
        if (albums.size() > 0) {
            this.albumsView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            return;
        }
        this.albumsView.setVisibility(View.GONE);
        this.emptyView.setVisibility(View.VISIBLE);
        this.emptyView.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) AppSettings.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
            view = inflater.inflate(R.layout.layout_err_nodata, null);
        } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
            view = inflater.inflate(R.layout.layout_err_internet, null);
        } else if (errorMessage.equals(getString(R.string.err_server))) {
            view = inflater.inflate(R.layout.layout_err_server, null);
        }
        ((TextView) (view.findViewById(R.id.tv_empty_msg))).setText(errorMessage);
        // Retry calls loadAlbums with the current page, so it requests the same page that failed.
        view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAlbums();
            }
        });
        this.emptyView.addView(view);
    }
}
