/*
 * Song fetch listener; SongByFragment reads status "1" as songs found, "-1" as none left.
 */
package app.callback;

import app.model.Song;

import java.util.ArrayList;

public interface SongResultCallback {
    void onStart();

    void onResult(String status, ArrayList<Song> songList);
}
