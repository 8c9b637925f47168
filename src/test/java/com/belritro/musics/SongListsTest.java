/*
 * Opens MainActivity against the test music server and checks the SongByFragment lists it shows,
 * in the dashboard's tabs and in the all songs screen reached from the drawer, against the JSON
 * the same server returns to server(). Lists fill in asynchronously, so each check waits on an
 * adapter count through loaded or AppTestSupport.waitFor and then calls layout, because getChildAt
 * only returns rows that were measured and laid out. Paging is triggered by scrollToEnd, refresh
 * by pull, search through the toolbar's SearchView, and the empty view by turning off the shadow
 * network or stopping the server. Pages hold 30 songs; the unsorted list ends after a second page
 * of 10.
 */
package com.belritro.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.library.SongByFragment;
import app.model.QueryParams;
import app.model.RequestType;

import com.belritro.utils.AppSettings;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** SongByFragment's lists in the dashboard and in all songs, with their banner row and row menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SongListsTest {
    /**
     * The activity under test, built anew for each test by setUp.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        AppTestSupport.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the fragment transactions and first requests the activity posted while starting.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dashboardTabsListTheServersSortsWithTheBannerRowOnlyInTheUnsortedList() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The sort argument each dashboard tab passes to the server, by tab index; tab 0 is the
        // unsorted list.
        String[] sorts = {"", "popular", "view"};
        for (int tab = 0; tab < sorts.length; tab++) {
            tabs.getTabAt(tab).select();
            SongByFragment shown = shownTab();
            assertEquals(sorts[tab], shown.getArguments().getString("sort"));
            // Waits for the first page of 30, then lays the tab out.
            RecyclerView list = loaded(shown, 30);
            List<Map<String, String>> expected = server("sort=" + sorts[tab]);
            // Only the rows on screen are compared, each against the server's entry at the same
            // adapter position.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                int position = list.getChildAdapterPosition(row);
                // In the unsorted tab the row at adapter position 4 is the banner container and
                // has no title; every other row, position 5 included, must show the title at that
                // same index of the server's list.
                if (tab == 0 && position == 4) {
                    assertEquals(R.id.banner_container, row.getId());
                } else {
                    assertEquals("tab " + tab + " row " + position, expected.get(position).get("title"), title(row));
                }
            }
            // More than five rows on screen means position 4 was among them, so the banner check
            // really ran in tab 0.
            assertTrue(list.getChildCount() > 5);
        }
    }

    @Test
    public void allSongsPagesOnScrollAndPullToRefreshReloadsTheFirstPage() throws Exception {
        SongByFragment allSongs = openAllSongs();
        RecyclerView list = scrolledToTheLastPage(allSongs);
        View last = list.getChildAt(list.getChildCount() - 1);
        // 30 rows from page 1 plus 10 from page 2 give 40, so the last row sits at position 39 and
        // shows entry 9 of page 2.
        assertEquals(39, list.getChildAdapterPosition(last));
        assertEquals(server("sort=&page=2").get(9).get("title"), title(last));
        // that scroll asked for page 3, which is empty: wait for it to settle
        AppTestSupport.waitFor(() -> allSongs.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);

        // Back to the top first: SwipeRefreshLayout starts a pull only while its child cannot
        // scroll up.
        list.scrollBy(0, -100000);
        pull((SwipeRefreshLayout) list.getParent());
        // The refresh replaces the 40 rows with the first page alone.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 30);
        layout();
        assertEquals(server("sort=").get(0).get("title"), title(list.getChildAt(0)));
        // the shortened list pages again
        scrollToEnd(list);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 40);
    }

    @Test
    public void searchInTheActionBarListsTheMatchesAndAnEmptyResultShowsTheNoDataView() throws Exception {
        SongByFragment allSongs = openAllSongs();
        RecyclerView list = loaded(allSongs, 30);
        // Rebuilds the toolbar menu for the screen now shown and idles, so the search entry can be
        // found.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_home);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // opening the box searches "" (all songs) once
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 30);
        // typed on before the first letter's answer: only the last query's rows are listed
        search.setQuery("b", false);
        search.setQuery("blue road", false);
        // The wait ends at a single row, the answer to the last query.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);
        layout();
        assertEquals("Blue Road", title(list.getChildAt(0)));

        // A query with no match hides the list and shows the empty view with its no songs message.
        search.setQuery("no such song", false);
        AppTestSupport.waitFor(() -> allSongs.getView().findViewById(R.id.fl_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(main.getString(R.string.err_no_songs_found), emptyMessage(allSongs));
    }

    @Test
    public void aSearchAfterAllSongsReachedTheirEndPagesOnToAllItsMatches() throws Exception {
        SongByFragment allSongs = openAllSongs();
        RecyclerView list = scrolledToTheLastPage(allSongs);
        View progress = allSongs.getView().findViewById(R.id.progressBar);
        // page 3 is empty: the list has reached its end
        AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);

        // The matches for "e" over the server's first two pages of 30; more than 30 means the
        // search's result needs a second page.
        int matches = server("q=e").size() + server("q=e&page=2").size();
        assertTrue(matches > 30);
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_home);
        item.expandActionView();
        // opening the box searches "" (all songs) once
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 30 && progress.getVisibility() == View.GONE);
        ((SearchView) item.getActionView()).setQuery("e", false);
        AppTestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        // The search's answer has replaced the list with its first page of 30.
        assertEquals(30, list.getAdapter().getItemCount());
        layout();
        scrollToEnd(list);
        // Scrolling then loads the search's next page, though the unsorted list had already
        // reached its end before the search.
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == matches);
    }

    @Test
    public void withTheNetworkOffTheNoInternetViewShowsAndRetryLoadsOnceItIsBack() throws Exception {
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // The shadow reports a Wi-Fi network in the disconnected state before the screen opens, so
        // its first load finds no connection.
        shadowOf(cm).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
        SongByFragment allSongs = openAllSongs();
        assertEquals(main.getString(R.string.err_internet_not_conn), emptyMessage(allSongs));

        shadowOf(cm).setActiveNetworkInfo(network(NetworkInfo.State.CONNECTED));
        // Retry is tapped after the network is reported connected again, and it loads the first
        // page.
        allSongs.getView().findViewById(R.id.btn_empty_try).performClick();
        loaded(allSongs, 30);
        assertEquals(View.GONE, allSongs.getView().findViewById(R.id.fl_empty).getVisibility());
    }

    @Test
    public void withTheServerStoppedTheServerErrorViewShowsAndRetryLoadsOnceItIsBack() throws Exception {
        // True while the server is down; the finally block restarts it only then, so later tests
        // find it running even if an assertion fails first.
        boolean stopped = true;
        AppTestSupport.server.stop();
        try {
            SongByFragment allSongs = openAllSongs();
            View empty = allSongs.getView().findViewById(R.id.fl_empty);
            AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(main.getString(R.string.err_server), emptyMessage(allSongs));

            AppTestSupport.server.start();
            stopped = false;
            empty.findViewById(R.id.btn_empty_try).performClick();
            RecyclerView list = loaded(allSongs, 30);
            // Idles once more and checks the count holds at 30 after pending work runs.
            ShadowLooper.idleMainLooper();
            assertEquals(30, list.getAdapter().getItemCount());
            assertEquals(View.GONE, empty.getVisibility());
        } finally {
            if (stopped) AppTestSupport.server.start();
        }
    }

    @Test
    public void rowMenuSharesAndOpensTheSongsAlbumAndArtist() throws Exception {
        RecyclerView list = loaded(openAllSongs(), 30);
        // Row 0 of the unsorted list, whose menu the picks below open.
        Map<String, String> song = server("sort=").get(0);

        Intent chooser = pickFromRowMenu(list, R.id.popup_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT; its text holds the song's title.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(song.get("title")));

        Intent albumIntent = pickFromRowMenu(list, R.id.popup_album);
        assertEquals(SongDetailActivity.class.getName(), albumIntent.getComponent().getClassName());
        // The album entry passes a QueryParams as "item", with the album's id as query and its
        // name as name.
        QueryParams album = (QueryParams) albumIntent.getSerializableExtra("item");
        assertEquals(RequestType.ALBUM, album.getType());
        assertEquals(song.get("album_id"), album.getQuery());
        assertEquals(song.get("album"), album.getName());

        Intent artistIntent = pickFromRowMenu(list, R.id.popup_artist);
        assertEquals(SongDetailActivity.class.getName(), artistIntent.getComponent().getClassName());
        QueryParams artist = (QueryParams) artistIntent.getSerializableExtra("item");
        assertEquals(RequestType.SINGER, artist.getType());
        // The artist entry's query is the song's singer field.
        assertEquals(song.get("singer"), artist.getQuery());
    }

    /** Taps the first row's menu button and the popup's entry with this id; the activity it started. */
    private Intent pickFromRowMenu(RecyclerView list, int id) {
        // The option icon opens a popup whose content is a ListView with one MenuItem per entry.
        list.getChildAt(0).findViewById(R.id.iv_songlist_option).performClick();
        ShadowLooper.idleMainLooper();
        ListView entries = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            // Clicks the entry whose item id matches, by its position in the popup's adapter.
            if (((MenuItem) entries.getAdapter().getItem(i)).getItemId() == id) {
                entries.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // Takes the oldest started activity intent not yet taken, so each pick reads the one it
        // launched.
        return shadowOf(main).getNextStartedActivity();
    }

    private SongByFragment openAllSongs() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_allsongs, 0);
        ShadowLooper.idleMainLooper();
        return (SongByFragment) main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.all_songs));
    }

    /** The dashboard page on screen: the pager gives only its primary page the menu. */
    private SongByFragment shownTab() {
        ShadowLooper.idleMainLooper();
        // Looks through the child fragments of each top-level fragment and returns the first
        // SongByFragment whose menu is visible.
        for (Fragment dashboard : main.getSupportFragmentManager().getFragments()) {
            for (Fragment page : dashboard.getChildFragmentManager().getFragments()) {
                if (page.isMenuVisible() && page instanceof SongByFragment) return (SongByFragment) page;
            }
        }
        throw new AssertionError("no song list shown");
    }

    private RecyclerView loaded(Fragment fragment, int count) {
        // Each SongByFragment's list uses the id rv_latest.
        RecyclerView list = fragment.getView().findViewById(R.id.rv_latest);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == count);
        layout();
        return list;
    }

    /** Scrolls the list's 30 songs to their end, waits for page 2 (the last 10) and scrolls to its end too. */
    private RecyclerView scrolledToTheLastPage(SongByFragment songs) {
        RecyclerView list = loaded(songs, 30);
        scrollToEnd(list);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() == 40);
        layout();
        scrollToEnd(list);
        return list;
    }

    private void layout() {
        // Does not idle the looper; callers wait or idle before it. Measuring and laying out at an
        // exact 1080 by 1920 lets getChildAt see rows.
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private void scrollToEnd(RecyclerView list) {
        // 100000 pixels passes the end of any of these lists, so the scroll stops at the last row;
        // 5 ms of looper time then runs the work the scroll posted.
        list.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /**
     * Drags down over the list as a finger would; Robolectric never ends the spinner's view
     * animation, so its last step, calling the refresh listener the app set, is taken here.
     */
    private void pull(SwipeRefreshLayout swipe) throws Exception {
        // One time base t: each event's time is t plus its y, so the moves arrive in order.
        long t = SystemClock.uptimeMillis();
        // Finger down at x 500, y 300, then moves from y 320 in steps of 60 up to y 1460, then
        // lifts at y 1500, a drag of 1200 pixels.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        for (int y = 320; y <= 1500; y += 60) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 1600, MotionEvent.ACTION_UP, 500, 1500, 0));
        // The drag must have set the spinner refreshing, or the pull did not take.
        assertTrue(swipe.isRefreshing());
        // The refresh listener is held in SwipeRefreshLayout's private mListener field, read by
        // reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static String title(View row) {
        TextView title = row.findViewById(R.id.tv_songlist_name);
        // Null when the row has no title view, such as the banner row.
        return title == null ? null : title.getText().toString();
    }

    private static String emptyMessage(Fragment fragment) {
        return ((TextView) fragment.getView().findViewById(R.id.fl_empty).findViewById(R.id.tv_empty_msg)).getText().toString();
    }

    private static NetworkInfo network(NetworkInfo.State state) {
        // A Wi-Fi NetworkInfo, marked available, in the given state.
        return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** The server's answer to GET /songs?query, 30 a page. */
    private static List<Map<String, String>> server(String query) throws Exception {
        // limit=30 comes first; server("sort=&page=2") fetches /songs?limit=30&sort=&page=2, and
        // the JSON array is read as a list of string maps.
        try (Reader in = new InputStreamReader(new URL(AppSettings.apiUrl + "/songs?limit=30&" + query).openStream(),
                StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, new TypeToken<List<Map<String, String>>>() { }.getType());
        }
    }
}
