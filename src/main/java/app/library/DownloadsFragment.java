/*
 * Lists downloaded songs whose audio files are still on external storage and starts playback from
 * them. onCreateView wires the views and a click handler, then loadSongs runs LoadDownloadsTask.
 * Its onPreExecute clears the list and shows the progress bar, doInBackground matches files in the
 * temp folder against download records from SongDatabaseHelper, and onPostExecute fills songs,
 * hands it to the adapter and switches between the list and an empty message. Tapping a song makes
 * songs the shared play queue in AppSettings and asks PlayerService to play the chosen index. A
 * search box in the options menu filters the adapter, and sticky Album events redraw the rows.
 */
package app.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.OfflineSongAdapter;
import app.callback.ItemClickListener;
import app.model.Album;
import app.model.Song;

import com.belritro.musics.PlayerService;
import com.belritro.musics.R;
import com.belritro.utils.AppSettings;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SongDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DownloadsFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private OfflineSongAdapter adapter;
    private ItemClickHelper playbackHandler;
    private SwipeRefreshLayout swipeRefresh;
    private ArrayList<Song> songs;
    private SongDatabaseHelper songRepository;
    private FrameLayout emptyContainer;
    private String emptyMessage = "";
    private SearchView searchView;
    private Context context;
    /**
     * Written to AppSettings.queueKey so that a later tap can tell whether the current play queue
     * already came from this list.
     */
    private String queueKey = "download";
    /** The load in flight; a new one cancels it, so a refresh lists each song once. */
    private AsyncTask<String, String, String> loadTask;

    /**
     * Submitting and every keystroke run the same filter, so results update while typing;
     * returning true marks the query as handled.
     */
    private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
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
     * Spaces are sent to the filter as %20, so "old song" becomes "old%20song". Filtering only
     * happens once the search view is expanded, and it depends on onCreateOptionsMenu having
     * stored that view.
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

    /**
     * Runs on the background thread. For each file in the temp folder under external storage and
     * AppSettings.dbName, it keeps the first download record whose note equals the file's absolute
     * path, setting that record's fileUrl to the path. For example, a file .../temp/a.mp3 matches
     * only a record whose note is that exact full path. Results follow the directory listing
     * order, and records with no file are dropped. A missing folder yields an empty list, and an
     * exception yields whatever songs were gathered before it.
     */
    private List<Song> loadDownloadedSongs() {
        List<Song> tempSong = new ArrayList<>();
        try {
            ArrayList<Song> mSongList = this.songRepository.getDownloads();
            File[] listFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppSettings.dbName + File.separator + "temp").listFiles();
            if (listFile != null) {
                for (File file : listFile) {
                    for (int i = 0; i < mSongList.size(); i++) {
                        String filePath = file.getAbsolutePath();
                        String dbNote = mSongList.get(i).getNote();
                        if (filePath != null && filePath.equals(dbNote)) {
                            File f = new File(filePath);
                            if (f.exists()) {
                                Song s = mSongList.get(i);
                                s.setFileUrl(file.getAbsolutePath());
                                tempSong.add(s);
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tempSong;
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.recyclerView.setHasFixedSize(true);
        // Tapped positions go to ItemClickHelper tagged "downloads".
        this.adapter = new OfflineSongAdapter(context, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playbackHandler.handleClick(position, "downloads");

            }

            @Override
            public void onEmpty() {

            }

        }, "downloads");
        this.recyclerView.setAdapter(this.adapter);
    }

    private void loadSongs() {
        // cancel(false) lets a background read already running finish but stops its onPostExecute
        // from running, so only the newest task fills songs.
        if (loadTask != null) loadTask.cancel(false);
        loadTask = new LoadDownloadsTask().execute();
    }

    public DownloadsFragment() {
    }

    public static DownloadsFragment newInstance() {
        DownloadsFragment fragment = new DownloadsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so an Album event posted while it is
        // stopped stays sticky and is delivered at the next onStart.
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
        // Switching from another list, or a list loaded anew, replaces the shared play queue
        // with this list; replaying within the same list keeps it and only moves the index.
        playbackHandler = new ItemClickHelper(context, (index, note) -> {
            // Downloads play from local files, so the queue is marked as not online.
            AppSettings.isOnlineQueue = false;
            // containsAll fails when a reload produced songs the queue lacks, for example after a
            // new download, and that forces the queue to be replaced.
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
        emptyMessage = getString(R.string.err_no_songs_found);
        songs = new ArrayList<>();

        progressBar = view.findViewById(R.id.progressBar);
        emptyContainer = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_song_by_cat);
        swipeRefresh = view.findViewById(R.id.swipe_container);
        // The swipe spinner is stopped at once because the progress bar shows the reload instead.
        swipeRefresh.setOnRefreshListener(() -> {
            swipeRefresh.setRefreshing(false);
            loadSongs();
        });
        setupRecycler();
        setHasOptionsMenu(true);
        loadSongs();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items already added by the host or by other fragments, so only this search item
        // is shown.
        menu.clear();

        menuInflater.inflate(R.menu.menu_search, menu);
        menu.findItem(R.id.menu_search_home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        final MenuItem searchItem = menu.findItem(R.id.menu_search_home);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        this.searchView = searchView;
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Shows the list when songs has entries. Otherwise it shows a freshly inflated no-data view
     * with the not-found message and the retry button hidden. removeAllViews stops repeated calls
     * from stacking copies, and the progress bar is hidden in both cases.
     */
    public void updateEmptyView() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customNoData = inflater.inflate(
                    R.layout.layout_err_nodata, null);

            TextView emptyMsgText = customNoData
                    .findViewById(R.id.tv_empty_msg);
            emptyMsgText.setText(emptyMessage);

            customNoData.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyContainer.addView(customNoData);

        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Handles any sticky Album event on the main thread by redrawing the rows, then removes the
     * event so it is not delivered again at the next registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEqualizerChange(Album data) {

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBusProvider.getBus().removeStickyEvent(data);

    }

    /**
     * Only doInBackground runs off the main thread. onPreExecute and onPostExecute run on the main
     * thread, so they alone touch the views and the adapter.
     */
    private class LoadDownloadsTask extends AsyncTask<String, String, String> {
        private List<Song> dbSongs;

        @Override
        protected void onPreExecute() {
            // Clearing before the background work stops a refresh from appending onto the old
            // list.
            if (songs != null) {
                songs.clear();
            }
            if (adapter != null) {
                adapter.clearSongs();
            }
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            dbSongs = loadDownloadedSongs();
            // songs is filled, and the adapter receives it, in onPostExecute on the main thread.


            return "1";
        }

        @Override
        protected void onPostExecute(String result) {
            // doInBackground always returns "1", so this branch runs for every load that is not
            // cancelled.
            if (result.equals("1")) {
                songs.addAll(dbSongs);
                adapter.addSongs(songs);
                updateEmptyView();
            }

        }


    }
}
