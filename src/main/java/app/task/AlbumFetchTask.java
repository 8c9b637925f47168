package app.task;

import app.callback.AlbumListCallback;
import app.model.Album;

/**
 * One page of albums whose name holds query, of one singer or, with singerId "", of all.
 */
public class AlbumFetchTask extends ApiTask<Album> {

    private final AlbumListCallback callback;

    public AlbumFetchTask(AlbumListCallback callback, String query, String singerId, int page) {
        // The path already holds '?', as ApiTask expects, and ApiTask appends the page size after
        // it.
        super(Album.class, "/albums?page=" + page + "&q=" + query + "&singer=" + singerId);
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
