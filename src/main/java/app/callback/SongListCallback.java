/*
 * Listener for a song fetch, given a status string and a song List.
 */
package app.callback;

import app.model.Song;

import java.util.List;

public interface SongListCallback {
    void onStart();

    void onResult(String status, List<Song> songList);
}
