/*
 * Supplies a ListFragment whose list view is a swipe-menu list built in code, and gives subclasses
 * the attached context and a dp-to-pixel helper.
 */
package com.dalviria.apex.saved;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.dalviria.apex.swipemenulistview.SwipeMenuListView;
import com.dalviria.util.commonUtil;

/**
 * A list fragment whose list is a SwipeMenuListView, so its rows can carry a swipe menu.
 */
public class AMListFragment extends ListFragment {

    protected Context mContext;
    protected SwipeMenuListView mSwipeMenuListView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreateView and dp2px; onAttach runs before onCreateView, so the list is built
        // with a context.
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSwipeMenuListView = new SwipeMenuListView(mContext);
        // Gives the list the standard list id that ListFragment code looks for.
        mSwipeMenuListView.setId(android.R.id.list);
        return mSwipeMenuListView;
    }

    protected int dp2px(int dp) {
        return commonUtil.dp2px(mContext, dp);
    }
}
