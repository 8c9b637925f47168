package app.task;

import app.callback.SingerListCallback;
import app.model.Singer;

/**
 * One page of productions (singers with their album counts) whose name holds query ("" for all).
 */
public class ProductionFetchTask extends ApiTask<Singer> {

    private final SingerListCallback callback;

    public ProductionFetchTask(SingerListCallback callback, int page, String query) {
        // The path holds '?', and ApiTask appends the page size after it.
        super(Singer.class, "/productions?page=" + page + "&q=" + query);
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
