/*
 * Plays the queue held in AppSettings and exposes its state through the static player and instance
 * fields, which activities read through isPlaying and getInstance. onStartCommand dispatches on
 * the intent's action string to play, toggle or stopSelf. play either resumes the same song or
 * releases the old player and prepares a new MediaPlayer asynchronously; onPrepared then starts
 * it, and onCompletion moves selectedIndex on to the next song until the queue ends. onDestroy
 * releases the player and clears instance.
 */
package com.belritro.musics;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import app.model.Album;
import app.model.Song;

import com.belritro.utils.AppSettings;
import com.belritro.utils.EventBusProvider;
import com.belritro.utils.SongDatabaseHelper;

/**
 * Plays the queue AppSettings.recentSongs from AppSettings.selectedIndex, one song after another,
 * and posts a sticky Album event whenever playback starts, pauses, resumes or stops so that the
 * lists redraw the playing row.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = PlayerService.class.getSimpleName();
    public static MediaPlayer player;
    /**
     * Set in onCreate and cleared in onDestroy, so a non-null value means the service is alive.
     */
    private static PlayerService instance;

    public static PlayerService getInstance() {
        return instance;
    }

    public static boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing apart from returning.
        String action = intent != null ? intent.getAction() : null;
        if ("action.ACTION_PLAY".equals(action)) {
            play();
        } else if ("action.ACTION_TOGGLE".equals(action)) {
            toggle();
        } else if ("action.ACTION_STOP".equals(action)) {
            stopSelf();
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    /**
     * A queue the lists just replaced (isFirstLaunch) starts afresh; the same song of the same
     * queue resumes where it paused.
     */
    private void play() {
        Song song = AppSettings.recentSongs.get(AppSettings.selectedIndex);
        // Tapping the current song of an unchanged queue does not restart it: a paused song
        // resumes through toggle and a playing one continues. A song with a null id always starts
        // afresh.
        if (!AppSettings.isFirstLaunch && player != null && song.getId() != null && song.getId().equals(AppSettings.lastPlayedId)) {
            if (!player.isPlaying()) {
                toggle();
            }
            return;
        }
        AppSettings.isFirstLaunch = false;
        // The previous player is released before a new one is made, so only one player exists at a
        // time.
        release();
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setDataSource(song.getFileUrl());
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + song.getFileUrl(), e);
            release();
            return;
        }
        // Only set once the player was set up, so a song that failed to load leaves the previous
        // id in place.
        AppSettings.lastPlayedId = song.getId();
        // Only songs of the online lists are recorded: nothing lists recent_off, whose given table
        // lacks columns that the recent query names.
        if (AppSettings.isOnlineQueue) {
            new SongDatabaseHelper(this).saveRecentSong(song, true);
        }
    }

    private void toggle() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        // Posted on both pause and resume, which covers the resume path that play takes through
        // toggle.
        EventBusProvider.getBus().postSticky(new Album());
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        EventBusProvider.getBus().postSticky(new Album());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With 5 songs, finishing index 4 stops the service. Setting isFirstLaunch makes play
        // start the next song afresh even if its id equals lastPlayedId, for example when a song
        // appears twice in a row.
        if (AppSettings.selectedIndex + 1 < AppSettings.recentSongs.size()) {
            AppSettings.selectedIndex++;
            AppSettings.isFirstLaunch = true;
            play();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        release();
        instance = null;
        // Posted after instance is cleared, so screens that redraw on it see no running service.
        EventBusProvider.getBus().postSticky(new Album());
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents and never bound.
        return null;
    }
}
