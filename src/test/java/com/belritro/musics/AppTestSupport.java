package com.belritro.musics;

import static org.junit.Assert.fail;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;

import androidx.core.content.FileProvider;

import com.belritro.utils.AppSettings;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the tests: the music server stand-in on 127.0.0.1, Picasso's and the file
 * provider (Robolectric creates no manifest providers), the served songs known to the media player shadow,
 * and the shared play state reset between tests.
 */
public final class AppTestSupport {
    public static final int SONG_MS = 60000;
    public static MusicServer server;

    private AppTestSupport() {
    }

    public static MusicServer start() {
        // One server serves the whole test run; apiUrl is still reset on every call.
        if (server == null) {
            server = new MusicServer().start();
        }
        AppSettings.apiUrl = server.apiUrl();
        // SplashActivity sets it when the app starts; the tests start later screens directly.
        AppSettings.appContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belritro.musics.com.squareup.picasso");
        try {
            // the manifest's entry, with its paths; each test has its own storage folder, so the
            // paths that the provider caches are read afresh
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            // The provider info is read with GET_META_DATA so that the provider finds its paths
            // resource.
            Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                    .getProviderInfo(new ComponentName(RuntimeEnvironment.getApplication(), FileProvider.class), PackageManager.GET_META_DATA));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // long songs: each idle runs the playing row's equalizer frames, which move the clock on by seconds
        for (String url : server.songFileUrls()) {
            // Each served song lasts SONG_MS and prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
        }
        // These statics outlive a test in the same process, so each test starts from the same play
        // state.
        AppSettings.recentSongs.clear();
        AppSettings.queueKey = "";
        AppSettings.selectedIndex = 0;
        AppSettings.isFirstLaunch = true;
        AppSettings.lastPlayedId = "0";
        if (PlayerService.getInstance() != null) {
            // the system ends a service that an earlier test left running
            PlayerService.getInstance().onDestroy();
        }
        return server;
    }

    /** Runs the main looper until the condition holds; the fetch tasks answer from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // The wait is at most 500 rounds of about 20 ms, roughly ten seconds, before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not reached");
    }

    public static MediaPlayer player() {
        return PlayerService.player;
    }
}
