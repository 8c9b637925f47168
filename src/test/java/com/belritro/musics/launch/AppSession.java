package com.belritro.musics.launch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belritro.musics.AppTestSupport;
import com.belritro.musics.MainActivity;
import com.belritro.musics.R;
import com.belritro.musics.SplashActivity;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import musicserver.MusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a unit test (surefire skips the name): LaunchApp runs it. Starts the music server stand-in,
 * launches SplashActivity as the launcher does, follows it to MainActivity, waits for the
 * dashboard's first page, prints the screen and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    @Test
    public void run() throws Exception {
        // The host's part: the server stand-in, Picasso's provider and the app's start state.
        MusicServer server = AppTestSupport.start();
        // The finally block stops the server even when a step below throws.
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Runs what the splash posted to the main looper within 2.5 seconds of looper time; if
            // it started no activity by then, next is null and the print below throws.
            ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("Splash opened: " + next.getComponent().getClassName());
            // Robolectric does not open the started activity itself, so it is built here from the
            // same intent, extras included.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            RecyclerView list = main.findViewById(R.id.rv_latest);
            // At most 200 rounds of 50 ms, about 10 seconds. Sleeping gives other threads real
            // time, and idling runs what they posted back; after the last round the code goes on
            // with whatever the list holds.
            for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            ShadowLooper.idleMainLooper();
            View root = main.getWindow().getDecorView();
            // Children get bounds, and RecyclerView attaches rows, only after a measure and layout
            // pass; the size matches the bitmap below.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            System.out.println("Title: " + main.getSupportActionBar().getTitle());
            TabLayout tabs = main.findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("Tab: " + tabs.getTabAt(i).getText());
            }
            // getChildCount counts only attached rows, not all adapter items; a row without
            // tv_songlist_name is printed as a banner.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.tv_songlist_name);
                TextView singer = list.getChildAt(i).findViewById(R.id.tv_songlist_cat);
                System.out.println("Row: " + (title == null ? "[banner]" : title.getText() + " | " + singer.getText()));
            }
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The app.screenshot system property overrides the path; a relative path resolves
            // against the working directory.
            File out = new File(System.getProperty("app.screenshot", "target/screenshots/main.png"));
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
