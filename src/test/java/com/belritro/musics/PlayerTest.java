/*
 * Drives MainActivity's views and broadcasts the way a user would, then catches each command
 * intent they start for PlayerService and runs it through a Robolectric ServiceController, so the
 * service's reaction can be checked on the shadow MediaPlayer. runStartedService creates the
 * service when no instance exists and reuses it otherwise, and settle destroys it once it has
 * stopped itself. State is shared through statics: PlayerService's instance, player and playing
 * flag, and AppSettings' queue, selected index and first-launch flag. Each UI action that sends a
 * command must be followed by runStartedService naming the expected action, or the queue of
 * started intents falls out of step.
 */
package com.belritro.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Song;

import com.belritro.utils.AppSettings;
import com.belritro.utils.SongDatabaseHelper;

import java.util.concurrent.TimeUnit;

import musicserver.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * A tap on a dashboard song starts PlayerService, which plays the queue; toggle,
 * the end of a song, stop and MainActivity.onDestroy, driven through the app's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    private MusicServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by runStartedService when it creates the service, and reused for every later command
     * until the service is destroyed.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUp() {
        server = AppTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Rows arrive asynchronously from the test server; tapSong clicks a child row, so the
        // adapter must hold songs first.
        AppTestSupport.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
        layout();
    }

    @After
    public void tearDown() {
        // Ends a service a test left running; after a test that already destroyed it, getInstance
        // is null and this is skipped.
        if (PlayerService.getInstance() != null) service.destroy();
    }

    @Test
    public void tapPlaysTheSongMarksItsRowRecordsItAndCountsAPlay() {
        // Indexed by song id, 1 to 40, with slot 0 unused: the tapped song is not known until
        // after the tap, so every id's count is saved. If the tapped song has id "7", the wait
        // below expects before[7] + 1.
        int[] before = new int[41];
        for (int id = 1; id <= 40; id++) before[id] = server.playCount(String.valueOf(id));
        String rowTitle = ((TextView) list().getChildAt(0).findViewById(R.id.tv_songlist_name)).getText().toString();

        Song song = tapSong(0);

        assertEquals(rowTitle, song.getTitle());
        assertEquals(DataSource.toDataSource(song.getFileUrl()), shadowOf(PlayerService.player).getDataSource());
        assertEquals(State.STARTED, state());
        // Lays out again so the rows rebound after the tap show the playing marker on row 0 and
        // not on row 1.
        layout();
        assertEquals(View.VISIBLE, list().getChildAt(0).findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(View.GONE, list().getChildAt(1).findViewById(R.id.equalizer_view).getVisibility());
        assertEquals(song.getTitle(), ((TextView) main.findViewById(R.id.tv_player_title)).getText().toString());
        // The song was also written to the local database: the first entry getRecentSongs(true,
        // "1") returns has its id.
        assertEquals(song.getId(), new SongDatabaseHelper(main).getRecentSongs(true, "1").get(0).getId());
        // The server counts the play from a request that completes later, so this waits instead of
        // asserting once.
        AppTestSupport.waitFor(() -> server.playCount(song.getId()) == before[Integer.parseInt(song.getId())] + 1);
    }

    @Test
    public void panelControlAndMediaButtonTogglePlayback() {
        tapSong(0);

        // The click only starts an ACTION_TOGGLE command; the pause shows once runStartedService
        // delivers it.
        main.findViewById(R.id.iv_player_toggle).performClick();
        runStartedService("action.ACTION_TOGGLE");
        assertEquals(State.PAUSED, state());
        assertFalse(PlayerService.isPlaying());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // A headset hook key sent as an ordered media button broadcast ends in the same
        // ACTION_TOGGLE command, which resumes the paused player.
        app.sendOrderedBroadcast(button, null);
        ShadowLooper.idleMainLooper();
        runStartedService("action.ACTION_TOGGLE");
        assertEquals(State.STARTED, state());
        assertTrue(PlayerService.isPlaying());

        // next has no action in the player and leaves it playing; stop ends it
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_STOP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)), null);
            ShadowLooper.idleMainLooper();
        }
        // Only the stop key started a command: had next started one, this check for ACTION_STOP
        // would fail on it. The stopped service is destroyed through settle.
        runStartedService("action.ACTION_STOP");
        assertNull(PlayerService.getInstance());
    }

    @Test
    public void endOfASongPlaysTheNextAndTheLastEndsTheService() {
        tapSong(0);

        // One song length of looper time lets the shadow player finish the first song; its
        // completion moves the queue to index 1 and starts that song.
        ShadowLooper.idleMainLooper(AppTestSupport.SONG_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, AppSettings.selectedIndex);
        assertEquals(DataSource.toDataSource(AppSettings.recentSongs.get(1).getFileUrl()), shadowOf(PlayerService.player).getDataSource());
        assertEquals(State.STARTED, state());

        // Each pass plays one more song to its end; the limit of 100 passes keeps a service that
        // never stops from hanging the test.
        for (int i = 0; i < 100 && PlayerService.getInstance() != null; i++) {
            ShadowLooper.idleMainLooper(AppTestSupport.SONG_MS, TimeUnit.MILLISECONDS);
            settle();
        }
        assertNull(PlayerService.getInstance());
        // The queue is left on its last song, and the player is released once that song finishes.
        assertEquals(AppSettings.recentSongs.size() - 1, AppSettings.selectedIndex);
        assertNull(PlayerService.player);
    }

    @Test
    public void onDestroyLeavesAPlayingPlayerAndStopsAPausedOne() {
        tapSong(0);
        // Closing the activity while music plays starts no command, so the service and its player
        // carry on.
        controller.pause().stop().destroy();
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(PlayerService.isPlaying());

        // main still points at the destroyed activity, so the new one is reached through
        // controller.get().
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.iv_player_toggle).performClick();
        runStartedService("action.ACTION_TOGGLE");
        MediaPlayer paused = PlayerService.player;
        controller.pause().stop().destroy();
        // Closing the activity with playback paused sends ACTION_STOP; running it releases the
        // player, whose shadow reaches END, and ends the service.
        runStartedService("action.ACTION_STOP");

        assertNull(PlayerService.getInstance());
        assertNull(PlayerService.player);
        assertEquals(State.END, shadowOf(paused).getState());
    }

    @Test
    public void sameSongOfTheSameQueueResumesWhileANewQueueStartsAfresh() {
        tapSong(0);
        // Kept to check by identity whether the next tap reuses the player.
        MediaPlayer first = PlayerService.player;
        main.findViewById(R.id.iv_player_toggle).performClick();
        runStartedService("action.ACTION_TOGGLE");

        // Tapping the same row of the unchanged queue while paused restarts the existing player,
        // not a new one.
        tapSong(0);
        assertSame(first, PlayerService.player);
        assertEquals(State.STARTED, state());

        // what a list does when it replaces the queue
        AppSettings.isFirstLaunch = true;
        // With the flag set, the same tap builds a new player and releases the old one, whose
        // shadow state becomes END.
        tapSong(0);
        assertNotSame(first, PlayerService.player);
        assertEquals(State.END, shadowOf(first).getState());
        assertEquals(State.STARTED, state());
    }

    private RecyclerView list() {
        return main.findViewById(R.id.rv_latest);
    }

    /**
     * Idles first so pending adapter updates are applied, then measures and lays out the window at
     * an exact 1080 by 1920 so the RecyclerView binds rows and getChildAt returns them.
     */
    private void layout() {
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private State state() {
        // Reads the state of whichever MediaPlayer the service currently holds in its static
        // field.
        return shadowOf(PlayerService.player).getState();
    }

    /** Taps a row of the dashboard's first tab and runs the play command it sends. */
    private Song tapSong(int row) {
        layout();
        list().getChildAt(row).findViewById(R.id.ll_songlist).performClick();
        runStartedService("action.ACTION_PLAY");
        // The play command has set the selected index, so this is the song the service was told to
        // play.
        return AppSettings.recentSongs.get(AppSettings.selectedIndex);
    }

    /** Runs the next started service intent as the system does: one instance, created once. */
    private void runStartedService(String action) {
        // Each call takes the oldest started intent not yet taken; checking its action catches a
        // command the test did not expect.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        if (PlayerService.getInstance() == null) {
            service = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // Delivered with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
        settle();
    }

    /** The system destroys a service that stopped itself. */
    private void settle() {
        ShadowLooper.idleMainLooper();
        // Robolectric only records stopSelf; destroying through the controller here is what lets
        // getInstance report the stop.
        if (PlayerService.getInstance() != null && shadowOf(PlayerService.getInstance()).isStoppedBySelf()) {
            service.destroy();
        }
    }
}
