/*
 * Requests one page of /categories through ApiTask, inserting query into the URL unencoded. It
 * calls the PlaylistListCallback's onStart first, then onResult with ApiTask's status and the
 * parsed Playlist items.
 */
package app.task;

import app.callback.PlaylistListCallback;
import app.model.Playlist;

/**
 * One page of categories whose name holds query ("" for all).
 */
public class CategoryFetchTask extends ApiTask<Playlist> {

    private final PlaylistListCallback callback;

    public CategoryFetchTask(PlaylistListCallback callback, int page, String query) {
        super(Playlist.class, "/categories?page=" + page + "&q=" + query);
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected void onPostExecute(String status) {
        callback.onResult(status, items);
    }
}
