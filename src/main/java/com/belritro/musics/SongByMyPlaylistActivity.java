/*
 * Reads the Collection from the "item" extra, loads its songs from SongDatabaseHelper and lists
 * them with an OfflineSongAdapter. A tap goes through ItemClickHelper, whose callback makes these
 * songs the player queue when needed, stores the tapped position and sends ACTION_PLAY to
 * PlayerService. The no-data view replaces the list when the playlist starts empty or the adapter
 * reports onEmpty.
 */
package com.belritro.musics;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OfflineSongAdapter;
import app.callback.ItemClickListener;
import app.model.Collection;
import app.model.Song;

import com.belritro.utils.AppSettings;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SongDatabaseHelper;

import java.util.ArrayList;

/**
 * Lists the songs of one of the user's playlists; a song can be played or removed from it.
 */
public class SongByMyPlaylistActivity extends AppCompatActivity {
    private RecyclerView songList;
    private FrameLayout emptyContainer;
    private ArrayList<Song> songs;
    private Collection playlist;
    private ItemClickHelper songPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_by_my_playlist);

        playlist = (Collection) getIntent().getSerializableExtra("item");
        songs = new SongDatabaseHelper(this).getPlaylistSongs(playlist.getId(), true);

        songPlayer = new ItemClickHelper(this, (position, note) -> {
            // Identifies this playlist's queue: id 7 gives "playlist-7".
            String key = "playlist-" + playlist.getId();
            // Marks the queue as online, so PlayerService records played songs as recent.
            AppSettings.isOnlineQueue = true;
            // The queue is rebuilt when another list owns it or when it lacks any of these songs;
            // otherwise it is kept, so tapping the current song can resume it.
            if (!AppSettings.queueKey.equals(key) || !AppSettings.recentSongs.containsAll(songs)) {
                AppSettings.recentSongs.clear();
                AppSettings.recentSongs.addAll(songs);
                AppSettings.queueKey = key;
                // Makes PlayerService.play start the tapped song afresh instead of resuming a song
                // that has the same id.
                AppSettings.isFirstLaunch = true;
            }
            AppSettings.selectedIndex = position;
            Intent serviceIntent = new Intent(this, PlayerService.class);
            serviceIntent.setAction("action.ACTION_PLAY");
            startService(serviceIntent);
        });
        songPlayer.applyStatusBar(getWindow());
        songPlayer.applyNavBar(getWindow());

        Toolbar toolbar = findViewById(R.id.toolbar_myplaylist_songs);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(playlist.getName());

        emptyContainer = findViewById(R.id.fl_empty);
        songList = findViewById(R.id.rv_myplaylist_songs);
        songList.setLayoutManager(new LinearLayoutManager(this));
        songList.setItemAnimator(new DefaultItemAnimator());
        // The adapter keeps removed songs in its full list, so its positions still index songs.
        OfflineSongAdapter adapter = new OfflineSongAdapter(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                songPlayer.handleClick(position, "");
            }

            @Override
            public void onEmpty() {
                showEmptyState();
            }
        }, getString(R.string.playlist));
        adapter.addSongs(songs);
        songList.setAdapter(adapter);

        // A playlist with no songs shows the empty view at once, since the adapter will not report
        // onEmpty for it.
        if (songs.size() == 0) {
            showEmptyState();
        }
    }

    private void showEmptyState() {
        songList.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
        // Clears earlier views so repeated calls do not stack several empty messages.
        emptyContainer.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.layout_err_nodata, emptyContainer, false);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_songs_found));
        // Nothing here can be loaded again, so the retry button is hidden.
        view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        emptyContainer.addView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
