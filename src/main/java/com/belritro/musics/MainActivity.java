/*
 * Hosts the app's main screen, where a navigation drawer switches library fragments in the
 * R.id.fragment container, opens other activities or the store listing, and sits beside a sliding
 * player panel. Each drawer screen change goes through replaceFragment, which clears the back
 * stack first, so the chosen screen is stacked directly above the dashboard. onBackPressed unwinds
 * that state step by step and ends with an exit confirmation. onCreate shows the dashboard and
 * starts the interstitial, either directly or after the consent form. onDestroy releases the ad
 * and stops the player service when it is idle.
 */
package com.belritro.musics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.library.AlbumsFragment;
import app.library.ArtistsFragment;
import app.library.CategoryFragment;
import app.library.DashboardFragment;
import app.library.DownloadsFragment;
import app.library.FavoritesFragment;
import app.library.MyPlaylistFragment;
import app.library.AlbumsFragment2;
import app.library.RecentSongsFragment;
import app.library.SongByFragment;

import com.belritro.utils.AppSettings;
import com.belritro.utils.ConsentManager;
import com.belritro.utils.NetworkUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.EventListener;

/**
 * EventListener is a marker interface with no methods, so implementing it adds nothing to satisfy;
 * navigationView, slidingLayout, dialog and context used below are inherited fields.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,EventListener {

    /**
     * Assigned in onCreate before showDashboard, and every replaceFragment call in this class
     * passes it, so it must be set before any navigation happens.
     */
    private FragmentManager fragmentManager;
    private final String tag = MainActivity.class.getSimpleName();

    /**
     * Created anew on each loadInterstitialAd call and destroyed in onDestroy; null until the
     * first load starts.
     */
    private InterstitialAd interstitialAd;

    /**
     * Reached from onBackPressed only when nothing else is left to undo; the positive button
     * finishes the activity, while cancel just closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder;
        // The themed dialog is used from API 21 upward, and older devices get the default dialog
        // style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.sure_exit))
                .setPositiveButton(getString(R.string.exit), (dialog, which) -> finish())
                .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                })
                .show();
    }

    /**
     * Passing the dashboard title makes replaceFragment use replace instead of add, so the
     * dashboard becomes the base fragment with no back stack entry.
     */
    private void showDashboard(){
        replaceFragment(new DashboardFragment(),getResources().getString(R.string.dashboard),fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    private void loadInterstitialAd() {
        // Instantiate an InterstitialAd object.
        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.facebook_interstitial));

        // The ad is shown as soon as it finishes loading, so the interstitial appears on its own
        // shortly after startup; every other callback only logs.
        interstitialAd.setAdListener(
                new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        // Interstitial ad displayed callback
                        Log.e(tag, "Interstitial ad displayed.");
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Interstitial dismissed callback
                        Log.e(tag, "Interstitial ad dismissed.");
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                        Log.e(tag, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        Log.d(tag, "Interstitial ad is loaded and ready to be displayed!");
                        // Show the ad
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                        Log.d(tag, "Interstitial ad clicked!");
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                        Log.d(tag, "Interstitial ad impression logged!");
                    }
                });

        interstitialAd.loadAd();

    }

    private void openInPlayStore(String packageName) {
        try {
            // The market scheme opens the store app, and if no app handles it,
            // ActivityNotFoundException sends the request to the web URL below.
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent goMarket = new Intent(Intent.ACTION_VIEW, marketUri);
            // NO_HISTORY keeps the store page out of the history once the user leaves it, and
            // NEW_DOCUMENT with MULTIPLE_TASK opens it as its own task.
            goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(goMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    /**
     * The tag serves as both the action bar title and the back stack entry name. For example, with
     * Recent stacked on the dashboard, choosing Albums pops Recent's entry, which removes Recent
     * and shows the dashboard again. It then hides the dashboard and adds Albums under a new
     * entry, leaving a single entry.
     */
    public void replaceFragment(Fragment fragment, String tag, FragmentManager manager) {
        // popBackStack is asynchronous, so the count does not change during the loop and one pop
        // is queued per existing entry; executePendingTransactions then runs them all before the
        // new transaction is built.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            manager.popBackStack();
        }
        manager.executePendingTransactions();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (!tag.equals(getString(R.string.dashboard))) {
            // After the pops the entry count is 0, so this hides the first fragment in the
            // manager's list, which is the dashboard when it was the first fragment added.
            transaction.hide(manager.getFragments().get(manager.getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, tag);
            transaction.addToBackStack(tag);
        } else {
            // The dashboard takes the container without a back stack entry, so pressing back from
            // it reaches the exit dialog.
            transaction.replace(R.id.fragment, fragment, tag);
        }
        transaction.commit();
        getSupportActionBar().setTitle(tag);
        // Collapses the player panel so the newly chosen screen is visible instead of being
        // covered.
        if (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Returns true for every item so the drawer marks it as selected, and closes the drawer after
     * any item, including those that start another activity.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        switch (item.getItemId()) {
            case R.id.nav_home:
                replaceFragment(new DashboardFragment(),getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_allsongs:
                replaceFragment(SongByFragment.newInstance(""),getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_recent:
                replaceFragment(new RecentSongsFragment(),getString(R.string.recent), fragmentManager);
                break;
            case R.id.nav_category:
                replaceFragment(new CategoryFragment(),getString(R.string.categories), fragmentManager);
                break;
            case R.id.nav_artist:
                replaceFragment(new ArtistsFragment(),getString(R.string.artist), fragmentManager);
                break;
            case R.id.nav_albums:
                replaceFragment(new AlbumsFragment(),getString(R.string.albums), fragmentManager);
                break;
            case R.id.nav_myplaylist:
                replaceFragment(new MyPlaylistFragment(),getString(R.string.myplaylist), fragmentManager);
                break;
            case R.id.nav_favourite:
                replaceFragment(new FavoritesFragment(),getString(R.string.favourite), fragmentManager);
                break;
            case R.id.nav_production:
                replaceFragment(new AlbumsFragment2(),getString(R.string.production), fragmentManager);
                break;
            case R.id.nav_downloads:
                // Without a network the Downloads screen is not opened and the current screen
                // stays, though the drawer still closes below.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    replaceFragment(new DownloadsFragment(),getString(R.string.downloads), fragmentManager);
                }
                break;
            case R.id.nav_settings:
                Intent i = new Intent(this, SettingActivity.class);
                startActivity(i);
                break;
            case R.id.nav_rate:
                // Opens the store listing for this app's own package name.
                openInPlayStore(context.getPackageName());
                break;
            case R.id.nav_suggest:
                Intent suggestIntent = new Intent(this, SuggestionActivity.class);
                startActivity(suggestIntent);
                break;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Each press undoes one layer, checked in this order: open drawer, showing dialog, expanded
     * player panel, stacked fragment, and finally the exit confirmation.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            return;
        }

        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (fragmentManager.getBackStackEntryCount() != 0) {
                // The title is the one of the screen that back returns to: the entry below the top
                // one, or the dashboard.
                int count = fragmentManager.getBackStackEntryCount();
                String last_tag = count > 1 ? fragmentManager.getBackStackEntryAt(count - 2).getName() : getString(R.string.dashboard);
                // The home item is checked whichever title is restored.
                navigationView.setCheckedItem(R.id.nav_home);
                getSupportActionBar().setTitle(last_tag);
                super.onBackPressed();
            } else {
                showExitDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = findViewById(R.id.content_frame);
        // Inflates content_main into the content_frame of the inherited layout before any fragment
        // is placed.
        getLayoutInflater().inflate(R.layout.content_main, frameLayout);

        navigationView.getMenu().findItem(R.id.nav_suggest);
        // A static flag that is set true for this activity's lifetime and cleared in onDestroy.
        AppSettings.isPaused = true;

        StatusBarHelper.applyTo(getWindow());
        // Must be assigned before showDashboard, which hands it to replaceFragment.
        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);

        showDashboard();

        // Loading starts on every creation, so a recreated activity requests and shows a new ad.
        // EEA users answer the consent form first; its result asks for the interstitial.
        ConsentManager consentManager = new ConsentManager(this, this::loadInterstitialAd);
        // Outside the EEA the consent form is skipped and loading starts at once.
        if (consentManager.isEeaUser()) {
            consentManager.showConsentForm();
        } else {
            loadInterstitialAd();
        }

    }

    @Override
    protected void onDestroy() {
        AppSettings.isPaused = false;
        // The ad and its listener let go of this activity, so a late load shows nothing on it.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        // The stop action is sent only when a player exists and is not playing, so music that is
        // playing keeps going after the activity closes.
        if (PlayerService.player != null && !PlayerService.player.isPlaying()) {
            Intent stopIntent = new Intent(getApplicationContext(), PlayerService.class);
            stopIntent.setAction("action.ACTION_STOP");
            startService(stopIntent);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
