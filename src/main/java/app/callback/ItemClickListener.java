/*
 * Reports a tapped row by its position, plus a separate onEmpty signal.
 */
package app.callback;

public interface ItemClickListener {
    void onItemClick(int position);

    void onEmpty();
}
