/*
 * Fills SuggestionActivity's four fields through submit, taps its send button and checks the
 * result on the test server's list of received suggestions and on the toast or dialog the activity
 * shows.
 */
package com.belritro.musics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Suggest a song from SuggestionActivity to the music server. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private SuggestionActivity activity;

    @Before
    public void setUp() {
        AppTestSupport.start();
        activity = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
    }

    @Test
    public void filledFormIsPostedClearedAndConfirmed() {
        // Counted first, so the checks look only at what this test adds.
        int before = AppTestSupport.server.suggestions().size();
        submit("Ann Lee", "Blue Road", "Nora Vale", "Slow & quiet, please");
        // The post is answered later; the success dialog marks that it has arrived.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(before + 1, AppTestSupport.server.suggestions().size());
        // The new suggestion sits at index before and holds the four fields exactly as typed.
        assertEquals(Map.of("name", "Ann Lee", "title", "Blue Road", "artist", "Nora Vale", "description", "Slow & quiet, please"),
                AppTestSupport.server.suggestions().get(before));
        // Each field is emptied after a successful send.
        for (int id : new int[]{R.id.et_name, R.id.et_title, R.id.et_artist, R.id.et_description}) {
            assertEquals("", ((EditText) activity.findViewById(id)).getText().toString());
        }
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.suggestion_completed), ((TextView) success.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyTitleOrDescriptionAndNoNetworkPostNothing() {
        int before = AppTestSupport.server.suggestions().size();
        submit("Ann Lee", "", "Nora Vale", "Slow");
        // An empty title stops the send with a toast, and so does an empty description below.
        assertEquals(activity.getString(R.string.enter_song_title), ShadowToast.getTextOfLatestToast());
        submit("Ann Lee", "Blue Road", "Nora Vale", "");
        assertEquals(activity.getString(R.string.enter_song_desc), ShadowToast.getTextOfLatestToast());
        // A null active network stands for no connection; the send is refused with the no internet
        // toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        submit("Ann Lee", "Blue Road", "Nora Vale", "Slow");
        assertEquals(activity.getString(R.string.err_internet_not_conn), ShadowToast.getTextOfLatestToast());
        // None of the three attempts opened a dialog or reached the server.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, AppTestSupport.server.suggestions().size());
    }

    private void submit(String name, String title, String artist, String description) {
        ((EditText) activity.findViewById(R.id.et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_title)).setText(title);
        ((EditText) activity.findViewById(R.id.et_artist)).setText(artist);
        ((EditText) activity.findViewById(R.id.et_description)).setText(description);
        activity.findViewById(R.id.button_sugg_submit).performClick();
        // Idles so the click's posted work runs before the caller checks toasts or dialogs.
        ShadowLooper.idleMainLooper();
    }
}
