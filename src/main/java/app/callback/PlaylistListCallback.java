/*
 * Listener for a playlist list fetch, given a status string and the playlists.
 */
package app.callback;

import app.model.Playlist;

import java.util.ArrayList;

public interface PlaylistListCallback {
    void onStart();

    void onResult(String status, ArrayList<Playlist> songList);
}
