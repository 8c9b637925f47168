package app.task;

import android.net.Uri;

import app.callback.SongResultCallback;
import app.model.QueryParams;
import app.model.Song;

/**
 * One page of songs for a sort, a search, an album, a singer (id or name), a category or all.
 */
public class MusicFetchTask extends ApiTask<Song> {

    private final SongResultCallback callback;

    public MusicFetchTask(SongResultCallback callback, QueryParams params) {
        // filter adds at most one parameter; a type it does not list adds none and lists all
        // songs.
        super(Song.class, "/songs?page=" + params.getPage() + filter(params));
        this.callback = callback;
    }

    /**
     * Sort keys and search text go into the URL as they are (the search already has its spaces as
     * %20); ids and singer names are encoded.
     */
    private static String filter(QueryParams params) {
        switch (params.getType()) {
            case SORT:
                return "&sort=" + params.getQuery();
            case SEARCH_MUSIC:
                return "&q=" + params.getQuery();
            case ALBUM:
                return "&album=" + Uri.encode(params.getQuery());
            case SINGER:
                return "&singer=" + Uri.encode(params.getQuery());
            case CATEGORY:
                return "&category=" + Uri.encode(params.getQuery());
            // Any other type adds no filter, so the request lists all songs.
            default:
                return "";
        }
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
