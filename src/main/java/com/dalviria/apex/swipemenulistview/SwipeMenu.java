/*
 * Holds one row's swipe menu items in insertion order, plus its Context; getMenuItems returns the
 * live list, so callers can change it directly.
 */
package com.dalviria.apex.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {

    private Context mContext;
    private List<SwipeMenuItem> mItems;

    public SwipeMenu(Context context) {
        mContext = context;
        mItems = new ArrayList<SwipeMenuItem>();
    }

    public void addMenuItem(SwipeMenuItem item) {
        mItems.add(item);
    }

    public Context getContext() {
        return mContext;
    }

    public List<SwipeMenuItem> getMenuItems() {
        return mItems;
    }
}
