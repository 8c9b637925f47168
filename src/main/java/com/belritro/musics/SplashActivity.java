/*
 * Acts as the launch screen: it records whether the app was opened from a push notification, then
 * routes either to MainActivity or to SongDetailActivity for a pushed category, artist or album.
 * The routing reads static values in AppSettings, so the push ids and names must already be set
 * there before navigateToStart runs. onCreate always queues a 500 ms post, then either a second
 * 2000 ms post or an immediate call depending on SessionManager. The isFinishing check in
 * navigateToStart makes every call after the first a no-op.
 */
package com.belritro.musics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.belritro.utils.AppSettings;
import com.belritro.utils.ItemClickHelper;
import com.belritro.utils.SessionManager;
import com.belritro.utils.SongDatabaseHelper;

public class SplashActivity extends AppCompatActivity {
    SessionManager sessionManager;
    ItemClickHelper uiHelper;

    // Navigate to the pushed item's detail screen, or to MainActivity
    private void navigateToStart() {
        // Several paths call this method; once finish() has run, later calls return here so only
        // one screen is started.
        if (isFinishing()) return;
        Intent intent = null;

        // The checks nest in priority order: category, then artist, then album, with "0" meaning
        // no id. For example, fromPushNotification true, categoryId "0" and artistId "12" skips
        // the category branch and opens the artist list.
        if (!AppSettings.fromPushNotification || AppSettings.categoryId.equals("0")) {
            if (!AppSettings.fromPushNotification || AppSettings.artistId.equals("0")) {
                if (!AppSettings.fromPushNotification || AppSettings.albumId.equals("0")) {
                    intent = new Intent(this, MainActivity.class); // Normal
                } else {
                    // From Push Notification -> Open Album Detail
                    intent = new Intent(this, SongDetailActivity.class);
                    intent.putExtra("isPush", true);
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", AppSettings.albumId);
                    intent.putExtra("name", AppSettings.albumName);
                }
            } else {
                // From Push Notification -> Open Artist Song list
                intent = new Intent(this, SongDetailActivity.class);
                intent.putExtra("isPush", true);
                intent.putExtra("type", getString(R.string.artist));
                intent.putExtra("id", AppSettings.artistId);
                intent.putExtra("name", AppSettings.artistName);
            }
        } else {
            // From Push Notification -> Open Category Song List
            intent = new Intent(this, SongDetailActivity.class);
            intent.putExtra("isPush", true);
            intent.putExtra("type", getString(R.string.categories));
            intent.putExtra("id", AppSettings.categoryId);
            intent.putExtra("name", AppSettings.categoryName);
        }

        // Start the chosen screen
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Stored before any helper is built, so code reading AppSettings.appContext during
        // start-up finds it set.
        AppSettings.appContext = getApplicationContext();

        hideSystemUi(); // Hide Status-bar

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                navigateToStart(); // Navigate to Start Activity
            }
        }, 500);

        uiHelper = new ItemClickHelper(this);
        sessionManager = new SessionManager(this);
        new SongDatabaseHelper(this);

        if (!sessionManager.shouldSkipSetup()) {
            // From push notification
            try {
                // getExtras() returns null when the launch intent carries no extras; the resulting
                // exception lands in the catch and the flag becomes false.
                Bundle extras = getIntent().getExtras();
                AppSettings.fromPushNotification = extras.getBoolean("ispushnoti", false);
            } catch (Exception e) {
                AppSettings.fromPushNotification = false;
            }

            // Notification flag
            try {
                Bundle extras = getIntent().getExtras();
                AppSettings.fromNotification = extras.getBoolean("isnoti", false);
            } catch (Exception e) {
                AppSettings.fromNotification = false;
            }

            // When the delay is skipped the call is immediate, and the pending 500 ms post later
            // hits the isFinishing guard.
            if (!sessionManager.shouldSkipDelay()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToStart(); // Navigate to Start Activity
                    }
                }, 2000);
            } else {
                uiHelper.isConnected();
                navigateToStart(); // Navigate to Start Activity
            }
        }
    }

    // Hide StatusBar
    void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
