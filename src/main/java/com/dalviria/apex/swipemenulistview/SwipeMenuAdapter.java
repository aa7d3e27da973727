/*
 * Wraps a ListAdapter for a SwipeMenuListView, forwarding every data, id and view-type query to
 * the wrapped adapter. getView puts each row in a SwipeMenuLayout that pairs the row's content
 * view with a SwipeMenuView built from a fresh SwipeMenu filled by createMenu. A recycled row
 * keeps its layout and menu: the menu is closed, the position is updated and the wrapped adapter
 * rebinds the existing content view. Rows can disable swiping when the wrapped adapter extends
 * BaseSwipListAdapter.
 */
package com.dalviria.apex.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

public class SwipeMenuAdapter implements WrapperListAdapter,
        SwipeMenuView.OnSwipeItemClickListener {

    private ListAdapter mAdapter;
    private Context mContext;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        mAdapter = adapter;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SwipeMenuLayout layout = null;
        if (convertView == null) {
            View contentView = mAdapter.getView(position, convertView, parent);

            SwipeMenu menu = new SwipeMenu(mContext);

            mAdapter.getItemViewType(position);

            createMenu(menu);

            SwipeMenuView menuView = new SwipeMenuView(menu,
                    (SwipeMenuListView) parent);
            menuView.setOnSwipeItemClickListener(this);
            layout = new SwipeMenuLayout(contentView, menuView,
                    ((SwipeMenuListView) parent).getCloseInterpolator(),
                    ((SwipeMenuListView) parent).getOpenInterpolator());
            layout.setPosition(position);
        } else {
            layout = (SwipeMenuLayout) convertView;
            layout.closeMenu();
            layout.setPosition(position);
            // The return value is discarded, so the row shows the content view as the wrapped
            // adapter updated it in place.
            mAdapter.getView(position, layout.getContentView(),
                    parent);

        }
        // Runs on both paths, so every row returned starts with its menu closed.
        layout.closeMenu();
        // With other adapters, the layout's swipe setting is left as it is.
        if(mAdapter instanceof BaseSwipListAdapter){
            layout.setSwipEnable(((BaseSwipListAdapter)mAdapter).getSwipEnableByPosition(position));
        }

        return layout;
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return mAdapter.hasStableIds();
    }

    @Override
    public boolean isEmpty() {
        return mAdapter.isEmpty();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mAdapter.unregisterDataSetObserver(observer);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    /**
     * Subclasses override this to add items to the empty menu; it runs once per newly built row
     * and is not called again when a row is recycled.
     */
    public void createMenu(SwipeMenu menu) {
        throw null;
    }

    @Override
    public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return mAdapter;
    }

}
