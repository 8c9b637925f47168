/*
 * Listener for a singer list fetch, given a status string and the singers.
 */
package app.callback;

import app.model.Singer;

import java.util.ArrayList;

public interface SingerListCallback {
    void onStart();

    void onResult(String status, ArrayList<Singer> songList);
}
