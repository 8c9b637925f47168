/*
 * Robolectric tests that open each grid from the main activity's drawer, search it, tap rows into
 * SongDetailActivity and check the detail screen, all against the music server that
 * AppTestSupport.start runs before each test. Fetches are AsyncTasks. Most tests let them run on
 * the pool and poll with waitFor. The paging tests route them into a list instead, so each fetch
 * runs only when answer or answerAsked runs it, and the grid can be checked between a request and
 * its reply. Lists are read after layout measures the window at 1080 by 1920 px, so the rows
 * exist.
 */
package com.belritro.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.model.QueryParams;
import app.model.RequestType;
import app.model.Song;

import com.belritro.utils.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The category, artist, album and production grids and the song detail screen. */
@RunWith(RobolectricTestRunner.class)
public class GridsTest {
    /**
     * Set by openFromDrawer; search, tap and the back presses use it.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Resets the shared play state and providers before each test.
        AppTestSupport.start();
    }

    @Test
    public void categorySearchFiltersByNameAndATapOpensThatCategorysSongs() {
        RecyclerView grid = openFromDrawer(R.id.nav_category, R.string.categories, R.id.recycler_view);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).equals(Arrays.asList("Pop", "Rock", "Jazz", "Folk")));

        // Submitted, so the whole query is set at once; the mixed case shows that matching ignores
        // case.
        search("rO", true);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).equals(Arrays.asList("Rock")));

        SongDetailActivity detail = openDetail(tap(grid, 0), RequestType.CATEGORY, "Rock");
        assertEquals(10, songTitles(detail).size());
        assertEquals("Golden Road", songTitles(detail).get(0));
    }

    @Test
    public void artistSearchAsksTheServerAndATapOpensTheArtistsSongs() {
        RecyclerView grid = openFromDrawer(R.id.nav_artist, R.string.artist, R.id.recyclerView);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_cat).size() == 5);

        // Not submitted, so search sets each prefix as a query of its own, and the grid must end
        // on the last one's answer.
        search("reyes", false);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_cat).equals(Arrays.asList("Milo Reyes")));

        SongDetailActivity detail = openDetail(tap(grid, 0), RequestType.SINGER, "Milo Reyes");
        assertEquals(Arrays.asList("Broken Rain", "Electric Rain", "Summer Rain", "Midnight Rain", "Blue City"), songTitles(detail));
    }

    @Test
    public void clearingTheArtistSearchListsEachArtistOnce() {
        RecyclerView grid = openFromDrawer(R.id.nav_artist, R.string.artist, R.id.recyclerView);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_cat).size() == 5);
        List<String> artists = names(grid, R.id.tv_cat);

        search("reyes", false);
        AppTestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        // Checked with no waitFor, because search's settle has already let any started fetch
        // finish.
        search("", false);
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(artists, names(grid, R.id.tv_cat));
    }

    @Test
    public void albumSearchAsksTheServerAndATapOpensTheAlbumsSongs() {
        RecyclerView grid = openFromDrawer(R.id.nav_albums, R.string.albums, R.id.rv_albums);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).size() == 8);

        search("night", false);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).equals(Arrays.asList("Night Ferry")));

        SongDetailActivity detail = openDetail(tap(grid, 0), RequestType.ALBUM, "Night Ferry");
        assertEquals(Arrays.asList("Midnight Heart", "Blue Rain", "Golden Rain", "Silent Rain", "Wild Rain"), songTitles(detail));
    }

    @Test
    public void productionFiltersSingersATapShowsThatSingersAlbumsAndBackShowsTheSingersAgain() {
        RecyclerView grid = openFromDrawer(R.id.nav_production, R.string.production, R.id.rv_albums);
        List<String> singers = Arrays.asList("Nora Vale", "The Lanterns", "Milo Reyes", "Ada Quinn", "Sunday Static");
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).equals(singers));

        // The upper-case query still finds the one singer, so this filter ignores case too.
        search("QUI", true);
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).equals(Arrays.asList("Ada Quinn")));

        tap(grid, 0);
        // The tap shows the singer's albums in a fragment tagged findThisFragment, which has its
        // own rv_albums.
        RecyclerView albums = main.getSupportFragmentManager().findFragmentByTag("findThisFragment").getView().findViewById(R.id.rv_albums);
        AppTestSupport.waitFor(() -> names(albums, R.id.tv_album_name).equals(Arrays.asList("Glass Orchard", "Quiet Engines")));
        assertEquals("Ada Quinn", main.getSupportActionBar().getTitle().toString());

        // settle on both sides of back lets pending fetches and fragment changes finish; the
        // production fragment is then looked up again.
        settle();
        main.onBackPressed();
        settle();
        RecyclerView again = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.production)).getView().findViewById(R.id.rv_albums);
        AppTestSupport.waitFor(() -> names(again, R.id.tv_album_name).equals(singers));
    }

    @Test
    public void theFooterSpinsWhileTheNextPageIsAskedForAndStopsAtTheEnd() {
        // the fetches wait until answered here, so the grid is seen between a request and its answer
        List<Runnable> fetches = new ArrayList<>();
        // Each AsyncTask's work goes into fetches instead of running, until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        RecyclerView grid = openFromDrawer(R.id.nav_category, R.string.categories, R.id.recycler_view);
        // Answers only the first page.
        answerAsked(fetches);
        assertEquals(4, names(grid, R.id.tv_album_name).size());
        // Idling lets the grid's drawing ask for the next page, which is queued and not run.
        ShadowLooper.idleMainLooper();
        // the layout asked for page 2, which waits to be answered
        assertEquals(1, fetches.size());
        assertEquals(View.VISIBLE, grid.findViewById(R.id.progressBar).getVisibility());
        // answer runs page 2 and anything its drawing asks for until the queue is empty, and the
        // footer is then hidden.
        answer(fetches, grid);
        assertEquals(View.GONE, grid.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void aSearchAfterTheGridReachedItsEndPagesOnToAllItsMatches() {
        // Two items a page, so 5 artists and 8 albums take several pages, and so do the search
        // matches.
        AppSettings.pageSize = "2";
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        try {
            // nav item, title, grid, name view, count, search, its matches
            Object[][] grids = {{R.id.nav_artist, R.string.artist, R.id.recyclerView, R.id.tv_cat, 5, "a", 4},
                    {R.id.nav_albums, R.string.albums, R.id.rv_albums, R.id.tv_album_name, 8, "o", 5}};
            // For each grid, pages to the end, then submits a one-letter search and pages through
            // its matches; for example, the artists' 4 matches for a take at least two pages.
            for (Object[] g : grids) {
                RecyclerView grid = openFromDrawer((int) g[0], (int) g[1], (int) g[2]);
                answer(fetches, grid);
                assertEquals(g[4], names(grid, (int) g[3]).size());
                search((String) g[5], true);
                answer(fetches, grid);
                assertEquals(g[6], names(grid, (int) g[3]).size());
            }
        } finally {
            // Put back in finally, so later tests get 30 even when an assertion fails.
            AppSettings.pageSize = "30";
        }
    }

    @Test
    public void backFromAGridBeforeItsNextPageAnswersDropsTheAnswer() {
        List<Runnable> fetches = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        // Each row holds nav item, title, grid id and name view: albums first, then artists.
        int[][] grids = {{R.id.nav_albums, R.string.albums, R.id.rv_albums, R.id.tv_album_name}, {R.id.nav_artist, R.string.artist, R.id.recyclerView, R.id.tv_cat}};
        for (int[] grid : grids) {
            RecyclerView list = openFromDrawer(grid[0], grid[1], grid[2]);
            answerAsked(fetches);
            // the first page's drawing asks for the next, which comes back empty after back
            assertTrue(names(list, grid[3]).size() > 1);
            // Lets the drawing queue the next-page fetch without running it.
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            assertEquals(1, fetches.size());
            // Goes back to the dashboard before the queued fetch runs; answerAsked then runs that
            // stale fetch, and the title check shows the screen is still the dashboard.
            main.onBackPressed();
            answerAsked(fetches);
            assertEquals(main.getString(R.string.dashboard), main.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void productionShowsTheServerErrorViewAndRetryLoadsOnceTheServerIsBack() {
        // Stopped before the screen opens, so its first fetch fails.
        AppTestSupport.server.stop();
        RecyclerView grid;
        try {
            grid = openFromDrawer(R.id.nav_production, R.string.production, R.id.rv_albums);
            settle();
        } finally {
            // Restarted in finally, so the server is up for the retry and for later tests even if
            // opening throws.
            AppTestSupport.server.start();
        }
        View empty = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.production)).getView().findViewById(R.id.fl_empty);
        assertEquals(text(R.string.err_server), empty.<TextView>findViewById(R.id.tv_empty_msg).getText().toString());
        // The retry fetches again from the restarted server, and the empty view must hide once the
        // 5 singers arrive.
        empty.findViewById(R.id.btn_empty_try).performClick();
        AppTestSupport.waitFor(() -> names(grid, R.id.tv_album_name).size() == 5);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aSongTappedOnTheDetailScreenPlaysWithTheListAsQueue() {
        SongDetailActivity detail = detail(RequestType.ALBUM, "4");
        AppTestSupport.waitFor(() -> songTitles(detail).size() == 5);
        // This extra entry lets queueIds show that the tap replaced the queue instead of adding to
        // it.
        AppSettings.recentSongs.add(new Song()); // another list's queue, which the tap replaces

        // Clicks the third row, index 2, through its ll_songlist view.
        rows(detail).getChildAt(2).findViewById(R.id.ll_songlist).performClick();

        // Robolectric records the service start instead of running it.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", service.getAction());
        // The queue is the album's five songs, ids 16 to 20, and the selected index is the tapped
        // row.
        assertEquals(Arrays.asList("16", "17", "18", "19", "20"), queueIds());
        assertEquals(2, AppSettings.selectedIndex);
        // Runs the service by hand with the recorded intent, using flags 0 and start id 1.
        Robolectric.buildService(PlayerService.class, service).create().startCommand(0, 1);
        AppTestSupport.waitFor(PlayerService::isPlaying);
        // Once playback starts, row 2's id, 18, is stored as last played.
        assertEquals("18", AppSettings.lastPlayedId);
    }

    @Test
    public void detailShowsNoDataServerErrorAndNoInternetViewsAndRetryLoads() {
        // Category 99 has no songs, so the no-songs message shows.
        assertEquals(text(R.string.err_no_songs_found), emptyMessage(detail(RequestType.CATEGORY, "99")));

        String apiUrl = AppSettings.apiUrl;
        // The server does not serve this path, so the fetch fails with the server-error message;
        // the URL is put back before the retry.
        AppSettings.apiUrl = apiUrl + "/missing";
        SongDetailActivity failed = detail(RequestType.CATEGORY, "1");
        assertEquals(text(R.string.err_server), emptyMessage(failed));
        AppSettings.apiUrl = apiUrl;
        failed.findViewById(R.id.btn_empty_try).performClick();
        AppTestSupport.waitFor(() -> songTitles(failed).size() == 10);
        assertEquals(View.GONE, failed.findViewById(R.id.fl_empty).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkUtils reports offline and the no-internet message shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(text(R.string.err_internet_not_conn), emptyMessage(detail(RequestType.CATEGORY, "1")));
    }

    private RecyclerView openFromDrawer(int navId, int titleId, int listId) {
        // Builds a fresh MainActivity set up through resume, then runs the drawer's menu action
        // directly without opening the drawer.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(navId, 0);
        ShadowLooper.idleMainLooper();
        // The fragment's tag is the screen's title string.
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(titleId)).getView().findViewById(listId);
    }

    /** Taps the search icon in the action bar, then types text, pressing enter when submit. */
    private void search(String text, boolean submit) {
        settle();
        MenuItem item = main.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.menu_search_home);
        item.expandActionView();
        settle();
        // typed a letter at a time, each letter asking at once
        for (int i = 1; i < text.length() && !submit; i++) ((SearchView) item.getActionView()).setQuery(text.substring(0, i), false);
        ((SearchView) item.getActionView()).setQuery(text, submit);
        settle();
    }

    /** Answers the fetches asked for so far; those that their answers ask for wait. */
    private static void answerAsked(List<Runnable> fetches) {
        // Lets posted main-thread work run, so every fetch asked for so far is in the list.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // Copied and cleared before running, so fetches that the answers queue stay for a later
        // call.
        List<Runnable> asked = new ArrayList<>(fetches);
        fetches.clear();
        asked.forEach(Runnable::run);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
    }

    /** Answers the queued fetches one at a time, each drawn before the next, which the drawing may ask for. */
    private static void answer(List<Runnable> fetches, RecyclerView grid) {
        while (true) {
            // Each pass drains posts, lays out so the grid can ask for more, drains again, then
            // runs the oldest fetch; the loop stops when a drawn page asks for nothing.
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            layout(grid);
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            if (fetches.isEmpty()) return;
            fetches.remove(0).run();
        }
    }

    /** A user's pause: what the app posted runs and the fetches it started answer. */
    private static void settle() {
        // AsyncTask's shared pool runs the fetches whenever the executor is not overridden.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Polls until no pool thread is busy, that is, until the started fetches have answered.
        AppTestSupport.waitFor(() -> pool.getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** A finger tap on the grid's row at position (down and up), which the grid's ItemTouchListener reads. */
    private Intent tap(RecyclerView grid, int position) {
        layout(grid);
        View row = grid.getLayoutManager().findViewByPosition(position);
        // The centre of the row, in the grid's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Comes 40 ms after the down, well before a long press, so the GestureDetector reports a
        // single tap up.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        // The activity the tap started, which Robolectric records instead of launching.
        return shadowOf(main).getNextStartedActivity();
    }

    private static SongDetailActivity openDetail(Intent intent, RequestType type, String name) {
        assertEquals(SongDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The grid passes its item as a serializable QueryParams under the key item.
        QueryParams item = (QueryParams) intent.getSerializableExtra("item");
        assertEquals(type, item.getType());
        assertEquals(name, item.getName());
        SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
        // Waits for rows and for the progress bar to hide, so the load has finished.
        AppTestSupport.waitFor(() -> !songTitles(detail).isEmpty() && detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(name, detail.getSupportActionBar().getTitle().toString());
        return detail;
    }

    private static SongDetailActivity detail(RequestType type, String query) {
        QueryParams item = new QueryParams().setType(type).setQuery(query).setName("Item " + query);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongDetailActivity.class).putExtra("item", item);
        return Robolectric.buildActivity(SongDetailActivity.class, intent).setup().get();
    }

    private static String emptyMessage(SongDetailActivity detail) {
        FrameLayout empty = detail.findViewById(R.id.fl_empty);
        // The empty frame holds one child once its message view has been added.
        AppTestSupport.waitFor(() -> empty.getVisibility() == View.VISIBLE && empty.getChildCount() == 1);
        return empty.<TextView>findViewById(R.id.tv_empty_msg).getText().toString();
    }

    private static String text(int stringId) {
        return RuntimeEnvironment.getApplication().getString(stringId);
    }

    private static RecyclerView rows(SongDetailActivity detail) {
        RecyclerView list = detail.findViewById(R.id.rv_song_detail);
        layout(list);
        return list;
    }

    private static List<String> songTitles(SongDetailActivity detail) {
        return names(rows(detail), R.id.tv_songlist_name);
    }

    private static List<String> queueIds() {
        List<String> ids = new ArrayList<>();
        for (Song song : AppSettings.recentSongs) ids.add(song.getId());
        return ids;
    }

    private static List<String> names(RecyclerView list, int textId) {
        layout(list);
        List<String> names = new ArrayList<>();
        // Only laid-out rows are read, so a long list gives just its visible part; rows without
        // the text view, such as a footer, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null) names.add(text.getText().toString());
        }
        return names;
    }

    private static void layout(View view) {
        View root = view.getRootView();
        // Measures the whole window at exactly 1080 by 1920 px, then lays it out at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
