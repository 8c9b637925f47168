/*
 * Listener for an album list fetch, given a status string and the albums.
 */
package app.callback;

import app.model.Album;

import java.util.ArrayList;

public interface AlbumListCallback {
    void onStart();

    void onResult(String status, ArrayList<Album> songList);
}
