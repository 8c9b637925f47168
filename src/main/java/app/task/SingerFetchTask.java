/*
 * Requests one page of /singers through ApiTask, inserting query into the URL unencoded. It calls
 * onStart on the CategoryListCallback first, then onResult with the status and the items parsed as
 * Category.
 */
package app.task;

import app.callback.CategoryListCallback;
import app.model.Category;

/**
 * One page of artists whose name holds query ("" for all).
 */
public class SingerFetchTask extends ApiTask<Category> {

    private final CategoryListCallback callback;

    public SingerFetchTask(CategoryListCallback callback, String query, int page) {
        super(Category.class, "/singers?page=" + page + "&q=" + query);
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
