/*
 * Listener for a category list fetch, given a status string and the categories.
 */
package app.callback;

import app.model.Category;

import java.util.ArrayList;

public interface CategoryListCallback {
    void onStart();

    void onResult(String status, ArrayList<Category> categoryList);
}
