/*
 * Provides the screen shell shared by subclasses: a toolbar tied to the navigation drawer, and a
 * player bar whose title and play/pause icon mirror PlayerService. The activity is registered on
 * the event bus only between onStart and onStop, and showPlayer refreshes the bar on each onStart
 * and on each Album event. The toggle icon sends ACTION_TOGGLE only while a PlayerService instance
 * exists, so pressing it cannot start a fresh service.
 */
package com.belritro.musics;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import app.model.Album;

import com.belritro.utils.AppSettings;
import com.belritro.utils.EventBusProvider;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The drawer, the toolbar and the player panel around the screen's content frame.
 */
public class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected NavigationView navigationView;
    protected SlidingUpPanelLayout slidingLayout;
    protected Dialog dialog;
    private TextView playerTitle;
    private ImageView playerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        context = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Makes the drawer icon match the drawer's current open or closed state.
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        slidingLayout = findViewById(R.id.sliding_layout);
        playerTitle = findViewById(R.id.tv_player_title);
        playerToggle = findViewById(R.id.iv_player_toggle);
        playerToggle.setOnClickListener(v -> {
            if (PlayerService.getInstance() != null) {
                Intent toggleIntent = new Intent(this, PlayerService.class);
                toggleIntent.setAction("action.ACTION_TOGGLE");
                startService(toggleIntent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps the two calls paired, since EventBus
        // rejects a second register of the same subscriber.
        EventBusProvider.getBus().register(this);
        showPlayer();
    }

    @Override
    protected void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

    /**
     * This subscription is not sticky, so events posted while the activity is stopped are missed;
     * the showPlayer call in onStart covers them.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayerChange(Album event) {
        showPlayer();
    }

    private void showPlayer() {
        // The bounds check keeps a stale index off the queue: selectedIndex 3 with 3 recent songs
        // shows the nothing-playing text.
        if (PlayerService.getInstance() != null && AppSettings.selectedIndex < AppSettings.recentSongs.size()) {
            playerTitle.setText(AppSettings.recentSongs.get(AppSettings.selectedIndex).getTitle());
        } else {
            playerTitle.setText(getString(R.string.nothing_playing));
        }
        // The icon depends only on the static player, not on whether the service instance is still
        // alive.
        playerToggle.setImageResource(PlayerService.isPlaying() ? R.drawable.ic_pause_24dp : R.drawable.ic_play_24dp);
    }
}
