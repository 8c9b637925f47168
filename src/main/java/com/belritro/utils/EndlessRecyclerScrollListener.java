/*
 * Calls onLoadMore with the next page number when a list laid out by a LinearLayoutManager scrolls
 * near its end, then holds off until the item count grows. The loading flag and
 * previousTotalItemCount together gate each request, so one scroll burst asks for a page at most
 * once.
 */
package com.belritro.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessRecyclerScrollListener extends RecyclerView.OnScrollListener {
    /**
     * How many items may remain past the last visible one before the next page is asked for.
     */
    private int visibleThreshold = 10;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is asked for until the first page arrives and lifts the count above
     * zero.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;
    private LinearLayoutManager layoutManager;

    public EndlessRecyclerScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = this.layoutManager.findLastVisibleItemPosition();
        int totalItemCount = this.layoutManager.getItemCount();
        // The list was reset to a smaller size: empty, it waits for its first page; else that page
        // is in, and the next may be asked for
        if (totalItemCount < this.previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            } else {
                this.loading = false;
            }
        }
        // Any growth in the count means the requested page arrived, which clears loading.
        if (this.loading && totalItemCount > this.previousTotalItemCount) {
            this.loading = false;
            this.previousTotalItemCount = totalItemCount;
        }
        // Example: 30 items with last visible position 20 gives 30 <= 20 + 10, so page 1 is
        // requested and loading blocks a repeat.
        if (!this.loading && totalItemCount <= lastVisibleItemPosition + this.visibleThreshold) {
            this.currentPage++;
            onLoadMore(this.currentPage, totalItemCount);
            this.loading = true;
        }
    }
}
