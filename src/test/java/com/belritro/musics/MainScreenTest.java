/*
 * Robolectric tests of the launch path from SplashActivity to MainActivity and of the main
 * screen's tabs, drawer items, back key order, settings, rate link and interstitial ad logging.
 * launch builds the splash with an intent, runs 2500 ms of looper time and returns the one
 * activity it started. startMain builds MainActivity, settle runs display frames so the drawer and
 * sliding panel animations finish, and tapDrawerItem opens the drawer with the toolbar button
 * before acting on an item. Static state changed by a test (AppSettings ids, the consent debug
 * geography) is reset in a finally block so later tests start clean.
 */
package com.belritro.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.library.DashboardFragment;

import com.belritro.utils.AppSettings;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.android.material.tabs.TabLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        // AppTestSupport.start runs before every test, ahead of any activity being built.
        AppTestSupport.start();
    }

    /** Launches the splash as the launcher does, runs its delays, returns what it started. */
    private Intent launch(Intent intent) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // 2500 ms of main looper time covers the splash's delays before it starts the next screen.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        // A second started activity would mean the splash started a screen twice.
        assertNull("started a second screen", shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        return next;
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idled so work the activity posted during setup has run.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Runs display frames: Robolectric draws none, and the drawer and panel animate in computeScroll. */
    private void settle(MainActivity main) {
        // Forty frames of 16 ms give 640 ms of animation time.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            main.findViewById(R.id.drawer_layout).computeScroll();
            main.findViewById(R.id.sliding_layout).computeScroll();
        }
    }

    private View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is taken as the toolbar's first ImageButton child.
            if (toolbar.getChildAt(i) instanceof ImageButton) return toolbar.getChildAt(i);
        }
        throw new AssertionError("no toolbar navigation button");
    }

    /** Opens the drawer with the toolbar's button and taps an item, as the navigation view passes it on. */
    private void tapDrawerItem(MainActivity main, int id) {
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        settle(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The item's action is performed through the menu, as the navigation view would pass a tap
        // on.
        main.navigationView.getMenu().performIdentifierAction(id, 0);
        settle(main);
        // Every drawer item must close the drawer, whether it opens a screen, starts an activity
        // or does nothing.
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
    }

    private String title(MainActivity main) {
        // String.valueOf turns a null title into "null", so a missing title fails the compare
        // instead of throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    @Test
    public void launcherOpensMainOnceWithFiveTabsAndTitleFollowingTab() {
        // First launch waits for the splash's delays, later launches go on at once: one screen either way.
        for (int run = 0; run < 2; run++) {
            Intent next = launch(new Intent(Intent.ACTION_MAIN));
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        }
        MainActivity main = startMain();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        String[] labels = {"New", "Popular", "Most View", "Request", "Download"};
        assertEquals(labels.length, tabs.getTabCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals("New", title(main));
        // Selecting tab 2 must set the title to its label while the home item stays checked.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        assertEquals("Most View", title(main));
        assertTrue(main.navigationView.getMenu().findItem(R.id.nav_home).isChecked());
    }

    @Test
    public void pushOpensSongDetailOfCategoryArtistOrAlbum() {
        // Parallel arrays: for each kind, the id, the expected title and the number of songs the
        // test server lists for it.
        int[] types = {R.string.categories, R.string.artist, R.string.albums};
        String[] ids = {"3", "4", "2"};
        String[] names = {"Jazz", "Ada Quinn", "Paper Harbour"};
        int[] songs = {10, 10, 5};
        try {
            for (int i = 0; i < types.length; i++) {
                // Only the kind under test gets its id; the others are "0", and the same name goes
                // to all three.
                AppSettings.categoryId = i == 0 ? ids[i] : "0";
                AppSettings.artistId = i == 1 ? ids[i] : "0";
                AppSettings.albumId = i == 2 ? ids[i] : "0";
                AppSettings.categoryName = AppSettings.artistName = AppSettings.albumName = names[i];
                // The "ispushnoti" extra sends the splash to the detail screen instead of the main
                // screen.
                Intent next = launch(new Intent().putExtra("ispushnoti", true));
                assertEquals(SongDetailActivity.class.getName(), next.getComponent().getClassName());
                // The "type" extra is the kind's string resource, and "id" is the id set above.
                assertEquals(RuntimeEnvironment.getApplication().getString(types[i]), next.getStringExtra("type"));
                assertEquals(ids[i], next.getStringExtra("id"));

                SongDetailActivity detail = Robolectric.buildActivity(SongDetailActivity.class, next).setup().get();
                RecyclerView list = detail.findViewById(R.id.rv_song_detail);
                AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
                assertEquals(names[i], String.valueOf(detail.getSupportActionBar().getTitle()));
                assertEquals(songs[i], list.getAdapter().getItemCount());
            }
        } finally {
            // Reset even on failure so later tests do not launch into a detail screen.
            AppSettings.categoryId = AppSettings.artistId = AppSettings.albumId = "0";
        }
    }

    @Test
    public void drawerItemsOpenTheirScreensAndDownloadsNeedsNetwork() {
        MainActivity main = startMain();
        Menu menu = main.navigationView.getMenu();
        // The nine items that each open a fragment tagged with the item's title.
        int[] screens = {R.id.nav_allsongs, R.id.nav_recent, R.id.nav_category, R.id.nav_artist, R.id.nav_albums,
                R.id.nav_myplaylist, R.id.nav_favourite, R.id.nav_production, R.id.nav_downloads};
        for (int id : screens) {
            String name = String.valueOf(menu.findItem(id).getTitle());
            tapDrawerItem(main, id);
            assertEquals(name, title(main));
            assertTrue(name, main.getSupportFragmentManager().findFragmentByTag(name).isVisible());
        }
        tapDrawerItem(main, R.id.nav_home);
        // Home shows DashboardFragment in the R.id.fragment container, with the first tab's title.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof DashboardFragment);
        assertEquals("New", title(main));

        // No network: the downloads item leaves the screen as it is.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapDrawerItem(main, R.id.nav_downloads);
        // No "Downloads" fragment is added and the title stays on the dashboard's.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Downloads"));
        assertEquals("New", title(main));

        tapDrawerItem(main, R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tapDrawerItem(main, R.id.nav_suggest);
        assertEquals(SuggestionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesDrawerThenPanelThenScreenThenAsksBeforeExit() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        tapDrawerItem(main, R.id.nav_albums);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle(main);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        navigationButton(main.findViewById(R.id.toolbar)).performClick();
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // The first back closes only the drawer; the expanded panel stays.
        main.onBackPressed();
        settle(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        // The second back collapses the panel; the Albums screen is still there.
        main.onBackPressed();
        settle(main);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("Albums"));

        // The third back removes the Albums screen and returns to the dashboard without any
        // dialog.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Albums"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment).isVisible());
        assertEquals(main.getString(R.string.dashboard), main.getSupportActionBar().getTitle().toString());
        assertNull(ShadowDialog.getLatestDialog());

        // On the dashboard, back asks before exiting: the negative button keeps the activity, the
        // positive finishes it.
        main.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(exit.isShowing() || main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void settingsFromDrawerShowsItsTitleAndToolbarBackCloses() {
        MainActivity main = startMain();
        tapDrawerItem(main, R.id.nav_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        assertEquals("Settings", String.valueOf(settings.getSupportActionBar().getTitle()));
        // The settings toolbar's navigation button finishes the settings activity.
        navigationButton(settings.findViewById(R.id.toolbar_setting)).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void rateOpensStoreOrWebPageWhenNoStoreApp() {
        MainActivity main = startMain();
        String store = "details?id=" + main.getPackageName();
        tapDrawerItem(main, R.id.nav_rate);
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The first tap opens the market URI; without activity checks nothing tests whether a
        // store can handle it.
        assertEquals(Uri.parse("market://" + store), market.getData());

        // A device with a browser but no store app.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + store));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        // checkActivities(true) makes startActivity throw for intents nothing resolves, so the
        // market intent fails and only the browser-resolvable web URL opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapDrawerItem(main, R.id.nav_rate);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(web.getData(), opened.getData());
        // Exactly one activity starts: the failed market intent is not recorded.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void interstitialAskedAtOnceOrAfterEeaConsentResult() {
        startMain();
        // Outside the EEA the interstitial is asked at once and its "No fill" failure is logged,
        // with no consent form result.
        assertTrue(logIndex("MainActivity", "Interstitial ad failed to load: No fill") >= 0);
        assertEquals(-1, logIndex("consentStatus_form", ""));

        ShadowLog.clear();
        // EEA debug geography sends startMain through the consent flow first; it is reset in
        // finally so later tests take the direct path.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        try {
            startMain();
        } finally {
            ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
        }
        int consent = logIndex("consentStatus_form", "");
        assertTrue("consent form result not reached", consent >= 0);
        // The interstitial log must come after the consent result log, so the ad is asked only
        // once consent has answered.
        assertTrue("interstitial not asked after consent", logIndex("MainActivity", "Interstitial ad failed") > consent);

        // a screen closed before its ad answers hears nothing of it
        ShadowLog.clear();
        // The activity is destroyed right after create, before its ad request can answer.
        Robolectric.buildActivity(MainActivity.class).create().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, logIndex("MainActivity", "Interstitial ad"));
        // the shown screens' lists answer within this test
        AppTestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the index of the first log entry whose tag equals tag and whose message starts with
     * prefix, or -1; an empty prefix matches any message of that tag.
     */
    private int logIndex(String tag, String prefix) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = 0; i < logs.size(); i++) {
            if (logs.get(i).tag.equals(tag) && logs.get(i).msg.startsWith(prefix)) return i;
        }
        return -1;
    }
}
