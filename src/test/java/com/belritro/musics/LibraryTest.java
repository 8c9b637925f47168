/*
 * Robolectric tests that drive the library screens of MainActivity (favourites, recent songs,
 * downloads and my playlists) from the songs shown in the rv_latest list. setUp builds a fresh
 * activity and waits for at least three laid-out rows, since tests tap rows 0 and 1. Each test
 * taps row controls, picks popup items through pick, opens a drawer screen through open, then
 * reads rows through list, layout and titles. Robolectric lays out nothing by itself, so layout
 * must run before any child view is read. The checks read state shared across screens: the static
 * queue in AppSettings (recentSongs, selectedIndex, isOnlineQueue), the latest toast, files under
 * external storage and SongDatabaseHelper rows.
 */
package com.belritro.musics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.Collection;
import app.model.Song;

import com.belritro.utils.AppSettings;
import com.belritro.utils.SongDatabaseHelper;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** Favourites, recent songs, downloads and my playlists, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Built anew in setUp, so no test sees another's activity or fragments.
     */
    private MainActivity main;
    /**
     * The rv_latest list of the main screen; its rows 0 and 1 are the songs each test favourites,
     * plays or downloads.
     */
    private RecyclerView latest;

    @Before
    public void setUp() {
        AppTestSupport.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        latest = main.findViewById(R.id.rv_latest);
        // Each poll calls layout, so child views exist once the adapter has delivered; more than
        // two rows means rows 0 and 1 are both bound.
        AppTestSupport.waitFor(() -> layout(latest).getChildCount() > 2);
    }

    @Test
    public void heartFavouritesSongAndFavouritesListFilterAndPlayIt() throws Exception {
        // Titles are read before any tap, so later checks compare against the order the latest
        // list showed.
        String first = title(latest.getChildAt(0)), second = title(latest.getChildAt(1));
        latest.getChildAt(0).findViewById(R.id.iv_fav_option).performClick();
        latest.getChildAt(1).findViewById(R.id.iv_fav_option).performClick();
        // Only the latest toast is kept, so this checks the second add; both taps add because
        // neither song was a favourite yet.
        assertEquals(main.getString(R.string.added_fav), ShadowToast.getTextOfLatestToast());
        Fragment screen = open(R.id.nav_favourite, R.string.favourite);
        RecyclerView favourites = list(screen, R.id.rv_song_by_cat);
        // The favourites list keeps the order the songs were hearted in.
        assertEquals(Arrays.asList(first, second), titles(favourites));
        // Two overlapping reloads must leave the same two rows, neither doubled nor reordered.
        refreshTwice(screen);
        assertEquals(Arrays.asList(first, second), titles(favourites));

        // wordOnlyIn gives a word of the second title absent from the first, so the filter keeps
        // only the second row; false filters as typed, without submitting.
        search().setQuery(wordOnlyIn(second, first), false);
        assertEquals(Arrays.asList(second), titles(favourites));
        play(favourites.getChildAt(0).findViewById(R.id.ll_songlist));
        // Playing from the filtered list still queues both favourites, with the selected index on
        // the tapped song.
        assertEquals(2, AppSettings.recentSongs.size());
        assertEquals(second, AppSettings.recentSongs.get(AppSettings.selectedIndex).getTitle());

        main.onBackPressed();
        // Back on the main screen, hearting the same row again toggles the favourite off.
        latest.getChildAt(0).findViewById(R.id.iv_fav_option).performClick();
        assertEquals(main.getString(R.string.removed_fav), ShadowToast.getTextOfLatestToast());
        favourites = list(open(R.id.nav_favourite, R.string.favourite), R.id.rv_song_by_cat);
        assertEquals(Arrays.asList(second), titles(favourites));
        play(favourites.getChildAt(0).findViewById(R.id.ll_songlist));
        // After the removal the queue built from the favourites list holds the one remaining song.
        assertEquals(Arrays.asList(second), queueTitles());
    }

    @Test
    public void recentSongsListPlayedSongsNewestFirstFilterAndPlay() throws Exception {
        String first = title(latest.getChildAt(0)), second = title(latest.getChildAt(1));
        // runService runs PlayerService with the tap's intent, which is what records the song as
        // recent.
        runService(play(latest.getChildAt(0).findViewById(R.id.ll_songlist)));
        runService(play(latest.getChildAt(1).findViewById(R.id.ll_songlist)));
        Fragment screen = open(R.id.nav_recent, R.string.recent);
        RecyclerView recent = list(screen, R.id.rv_recent);
        // Recent songs are listed newest first: second was played last.
        assertEquals(Arrays.asList(second, first), titles(recent));
        refreshTwice(screen);
        assertEquals(Arrays.asList(second, first), titles(recent));

        // true submits the query; the filter must give the same result as typing.
        search().setQuery(wordOnlyIn(first, second), true);
        assertEquals(Arrays.asList(first), titles(recent));
        runService(play(recent.getChildAt(0).findViewById(R.id.ll_songlist)));
        assertEquals(Arrays.asList(second, first), queueTitles());
        // The queue is the whole recent list, not the filtered row, and index 1 is where the first
        // song sits in it.
        assertEquals(1, AppSettings.selectedIndex);

        // played again, the first is now the newest: the list opened anew is the queue
        main.onBackPressed();
        recent = list(open(R.id.nav_recent, R.string.recent), R.id.rv_recent);
        assertEquals(Arrays.asList(first, second), titles(recent));
        // In the reopened list row 1 is now the second song, and playing it selects it in the
        // queue.
        play(recent.getChildAt(1).findViewById(R.id.ll_songlist));
        assertEquals(second, AppSettings.recentSongs.get(AppSettings.selectedIndex).getTitle());
    }

    @Test
    public void downloadedSongIsListedPlayedSharedSetAsQueuedAndDeleted() throws Exception {
        String title = title(latest.getChildAt(0));
        latest.getChildAt(0).findViewById(R.id.iv_songlist_option).performClick();
        // The download runs in the background; its completion is seen only through the toast
        // waited for next.
        pick(R.id.popup_download);
        AppTestSupport.waitFor(() -> main.getString(R.string.download_completed).equals(ShadowToast.getTextOfLatestToast()));
        // Downloads are written as .mp3 files under songstore/temp on external storage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "songstore/temp").listFiles((dir, name) -> name.endsWith(".mp3"));
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);

        // With the write-settings app op denied, each set-as option below is expected to open the
        // system's manage-write-settings screen instead of setting the tone.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        Fragment screen = open(R.id.nav_downloads, R.string.downloads);
        RecyclerView downloads = list(screen, R.id.rv_song_by_cat);
        // a search cleared again, then two refreshes in a row, still list the song once
        search().setQuery("x", false);
        // A query of "x" is expected to match no downloaded title; clearing it must restore
        // exactly one row.
        AppTestSupport.waitFor(() -> layout(downloads).getChildCount() == 0);
        search().setQuery("", false);
        AppTestSupport.waitFor(() -> layout(downloads).getChildCount() == 1);
        refreshTwice(screen);
        assertEquals(1, layout(downloads).getChildCount());
        View row = downloads.getChildAt(0);
        assertEquals(title, text(row, R.id.tv_off_songlist_name));
        play(row);
        // A download plays from an offline queue whose file URL is the local path, not the server
        // URL.
        assertFalse(AppSettings.isOnlineQueue);
        assertEquals(files[0].getAbsolutePath(), AppSettings.recentSongs.get(AppSettings.selectedIndex).getFileUrl());

        row.findViewById(R.id.iv_off_songlist_option).performClick();
        pick(R.id.popup_off_share);
        // Share wraps the real send intent in a chooser; the stream is a content URI, and reading
        // it through the resolver must give the file's exact bytes.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = main.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(files[0].toPath()), in.readAllBytes());
        }

        row.findViewById(R.id.iv_off_songlist_option).performClick();
        pick(R.id.popup_off_setas);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Ring, notification and alarm each lead to the same settings screen while the app op is
        // denied.
        for (int id : new int[]{R.id.ll_set_ring, R.id.ll_set_noti, R.id.ll_set_alarm}) {
            sheet.findViewById(id).performClick();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        }

        row.findViewById(R.id.iv_off_songlist_option).performClick();
        pick(R.id.popup_off_add_queue);
        // The queue already held this download from the tap above, so adding it once more gives
        // two entries.
        assertEquals(Arrays.asList(title, title), queueTitles());

        row.findViewById(R.id.iv_off_songlist_option).performClick();
        pick(R.id.popup_off_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(files[0].exists());
        assertEquals(0, layout(downloads).getChildCount());
        // Deletion removes the file, the row and the database record together.
        assertTrue(new SongDatabaseHelper(main).getDownloads().isEmpty());
    }

    @Test
    public void aTappedDownloadPlaysItsStoredFileAndTheOtherPlaysAtItsEnd() {
        // Two downloads are started back to back before waiting for either.
        for (int row = 0; row < 2; row++) {
            latest.getChildAt(row).findViewById(R.id.iv_songlist_option).performClick();
            pick(R.id.popup_download);
        }
        // The database count is waited on instead of a toast, because the toast only shows the
        // latest message.
        AppTestSupport.waitFor(() -> new SongDatabaseHelper(main).getDownloads().size() == 2);
        List<String> files = new ArrayList<>();
        for (File file : new File(Environment.getExternalStorageDirectory(), "songstore/temp").listFiles((dir, name) -> name.endsWith(".mp3"))) {
            files.add(file.getAbsolutePath());
            // Each file gets SONG_MS of duration so the shadow player can prepare it and reach its
            // end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(AppTestSupport.SONG_MS, 0));
        }
        RecyclerView downloads = list(open(R.id.nav_downloads, R.string.downloads), R.id.rv_song_by_cat);
        assertEquals(2, layout(downloads).getChildCount());

        // Tapping one download queues every download.
        runService(play(downloads.getChildAt(0)));
        List<String> queue = AppSettings.recentSongs.stream().map(Song::getFileUrl).collect(Collectors.toList());
        // Compared sorted because listFiles gives no defined order; only the membership is checked
        // here.
        assertEquals(files.stream().sorted().collect(Collectors.toList()), queue.stream().sorted().collect(Collectors.toList()));
        // The tapped row's file is the first queue entry and is what the player was given.
        assertEquals(DataSource.toDataSource(queue.get(0)), shadowOf(AppTestSupport.player()).getDataSource());
        assertTrue(PlayerService.isPlaying());
        // Advancing the main looper by one song length completes the first track, and the service
        // moves on to the next queue entry and keeps playing.
        ShadowLooper.idleMainLooper(AppTestSupport.SONG_MS, TimeUnit.MILLISECONDS);
        assertEquals(DataSource.toDataSource(queue.get(1)), shadowOf(AppTestSupport.player()).getDataSource());
        assertTrue(PlayerService.isPlaying());
    }

    @Test
    public void playlistIsAddedFilledOpenedEmptiedAndDeleted() {
        View screen = open(R.id.nav_myplaylist, R.string.myplaylist).getView();
        screen.findViewById(R.id.button_add_myplaylist).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // Adding with an empty name leaves the dialog open.
        add.findViewById(R.id.button_addplay_add).performClick();
        assertTrue(add.isShowing());
        ((EditText) add.findViewById(R.id.et_dialog_addplay)).setText("Road trip");
        add.findViewById(R.id.button_addplay_add).performClick();
        assertFalse(add.isShowing());
        View cell = layout((RecyclerView) screen.findViewById(R.id.rv_myplaylist)).getChildAt(0);
        assertEquals("Road trip", text(cell, R.id.tv_myplaylist_name));
        // A playlist with no songs shows the placeholder cover.
        assertEquals(R.drawable.placeholder_song, cover(cell));

        main.onBackPressed();
        String title = title(latest.getChildAt(0));
        latest.getChildAt(0).findViewById(R.id.iv_custom_option).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(main.getString(R.string.added_to_playlist), ShadowToast.getTextOfLatestToast());
        View screen2 = open(R.id.nav_myplaylist, R.string.myplaylist).getView();
        View cell2 = layout((RecyclerView) screen2.findViewById(R.id.rv_myplaylist)).getChildAt(0);

        // Tapping the cell starts SongByMyPlaylistActivity; the test builds it from that started
        // intent, with its "item" extra.
        cell2.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        SongByMyPlaylistActivity playlist = Robolectric.buildActivity(SongByMyPlaylistActivity.class, opened).setup().get();
        RecyclerView songs = layout((RecyclerView) playlist.findViewById(R.id.rv_myplaylist_songs));
        assertEquals(title, text(songs.getChildAt(0), R.id.tv_off_songlist_name));
        songs.getChildAt(0).findViewById(R.id.iv_off_songlist_option).performClick();
        pick(R.id.popup_off_share);
        String shared = shadowOf(playlist).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // Shared text is the title, " - ", then on its second line one of the song URLs the test
        // server serves.
        assertTrue(shared, shared.startsWith(title + " - ") && AppTestSupport.server.songFileUrls().contains(shared.split("\n")[1]));
        songs.getChildAt(0).findViewById(R.id.iv_off_songlist_option).performClick();
        // In this screen picking popup_off_add_song removes the song from the playlist, as the
        // toast, the empty view and the database all show.
        pick(R.id.popup_off_add_song);
        assertEquals(main.getString(R.string.remove_from_playlist), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, playlist.findViewById(R.id.fl_empty).getVisibility());
        assertTrue(new SongDatabaseHelper(main).getPlaylistSongs(((Collection) opened.getSerializableExtra("item")).getId(), true).isEmpty());

        // Deleting the only playlist leaves the empty view with its no-playlist message.
        cell2.findViewById(R.id.iv_myplaylist_delete).performClick();
        assertEquals(View.VISIBLE, screen2.findViewById(R.id.fl_empty).getVisibility());
        assertEquals(main.getString(R.string.err_no_playlist_found), text(screen2, R.id.tv_empty_msg));
    }

    /**
     * Performs the drawer item's action, idles so the fragment transaction commits, then finds the
     * fragment by its tag, which is the screen's title string.
     */
    private Fragment open(int navId, int titleRes) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        ShadowLooper.idleMainLooper();
        return main.getSupportFragmentManager().findFragmentByTag(main.getString(titleRes));
    }

    /** The list of the fragment, once its load task has delivered. */
    private RecyclerView list(Fragment fragment, int id) {
        RecyclerView list = fragment.getView().findViewById(id);
        AppTestSupport.waitFor(() -> layout(list).getAdapter().getItemCount() > 0);
        return list;
    }

    /** Two pulls to refresh in a row, the second before the first load has answered. */
    private void refreshTwice(Fragment screen) throws Exception {
        // SwipeRefreshLayout exposes no getter for its listener, so it is read from the private
        // field mListener; a library change of that name makes this throw NoSuchFieldException.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) field.get(screen.getView().findViewById(R.id.swipe_container));
        listener.onRefresh();
        listener.onRefresh();
        // Five milliseconds of looper time let the first load start before the second refresh's
        // work is awaited.
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Done once no AsyncTask pool thread is busy and the progress bar is hidden; the final
        // idle delivers results they posted.
        AppTestSupport.waitFor(() -> pool.getActiveCount() == 0 && screen.getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        ShadowLooper.idleMainLooper();
    }

    private SearchView search() {
        // Idled first so the toolbar's options menu is inflated before the search item is looked
        // up.
        ShadowLooper.idleMainLooper();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search_home);
        // Expanding the item creates the SearchView that is returned.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    private <T extends View> T layout(T view) {
        ShadowLooper.idleMainLooper();
        View root = view.getRootView();
        // Measures and lays out the whole window at an exact 1080 by 1920, which makes
        // RecyclerViews bind their visible rows; the view is returned for chaining.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Taps a row and returns the PlayerService intent it started. */
    private Intent play(View row) {
        // Cleared so the next started service is the one this tap started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        row.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("action.ACTION_PLAY", intent.getAction());
        return intent;
    }

    private void runService(Intent intent) {
        // Every server song gets 600000 ms of duration so the shadow player can prepare any song
        // the queue reaches.
        for (String url : AppTestSupport.server.songFileUrls()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        // create then startCommand with flags 0 and start id 1 delivers the intent as a started
        // service would get it.
        Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Picks an item of the shown popup menu; only visible items are listed. */
    private void pick(int itemId) {
        // The popup's content view is a ListView whose adapter items are the menu items.
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                // The row view comes from the adapter, as a real tap would pass it.
                menu.performItemClick(adapter.getView(i, null, menu), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no listed item has the id, for example when the popup hides it.
        fail("menu item not shown");
    }

    private static int cover(View cell) {
        // Gives the resource id the cover drawable was created from.
        return shadowOf(((ImageView) cell.findViewById(R.id.iv_myplaylist_1)).getDrawable()).getCreatedFromResId();
    }

    private static String title(View row) {
        return text(row, R.id.tv_songlist_name);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private List<String> titles(RecyclerView list) {
        // Only rows attached after layout are read, which covers what fits in the 1920-pixel
        // window.
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(title(list.getChildAt(i)));
        return titles;
    }

    private static List<String> queueTitles() {
        return AppSettings.recentSongs.stream().map(Song::getTitle).collect(Collectors.toList());
    }

    /**
     * Returns the first space-separated word of title that other does not contain, ignoring case;
     * for example "Blue Night" against "Night Train" gives "Blue". Throws when every word appears
     * in other.
     */
    private static String wordOnlyIn(String title, String other) {
        for (String word : title.split(" ")) {
            if (!other.toLowerCase().contains(word.toLowerCase())) return word;
        }
        throw new AssertionError(title + " / " + other);
    }
}
