package com.ixlerio.vietmobi;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled near its end: onLoadMore(page,
 * totalItemsCount) is called once for each page, and again only after the list has grown by the
 * page that it asked for. onLoadMore returns whether that page is being loaded.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    /** How many items below the last visible one make the list "near its end". */
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
