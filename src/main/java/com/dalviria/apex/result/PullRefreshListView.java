package com.dalviria.apex.result;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView with a refresh footer after its rows. When scrolling brings the footer into view
 * below at least one row, the footer state becomes 2 (load more) and the listener is told;
 * completeRefresh sets it back to 0 once the load has ended.
 */
public class PullRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onHeaderStateChange(int scrollY, int previousState);

        void shouldPullDownToRefresh(boolean shouldPull);

        void onFooterStateChange(int footerState, int previousState);
    }

    private OnRefreshListener mListener;
    private int mFooterState = 0;
    private boolean mFooterShown = false;

    public PullRefreshListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    /**
     * The footer is not selectable, so tapping it is not taken for a tap on a row.
     */
    public void setRefreshFooter(View footer) {
        addFooterView(footer, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /**
     * Does not tell the listener. The next load can start only after the footer leaves the view
     * and comes back into it.
     */
    public void completeRefresh() {
        mFooterState = 0;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Fires only when the footer comes into view, not while it stays there, so a page that adds
     * no rows does not start another load.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The footer shows when the last visible position is the last adapter position. Without a
        // footer view this is never true.
        boolean footerShown = getFooterViewsCount() > 0 && firstVisibleItem + visibleItemCount == totalItemCount;
        // totalItemCount counts header and footer views too. With 1 header, 1 footer and a total
        // of 2, there are no rows and no load starts.
        boolean hasRows = totalItemCount > getHeaderViewsCount() + getFooterViewsCount();
        // A state other than 0 blocks a second load until completeRefresh.
        if (footerShown && !mFooterShown && hasRows && mFooterState == 0) {
            mFooterState = 2;
            if (mListener != null) {
                mListener.onFooterStateChange(mFooterState, 0);
            }
        }
        // Kept for the next call, so only the change from hidden to shown fires.
        mFooterShown = footerShown;
    }
}
