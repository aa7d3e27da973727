/*
 * Adapter base whose rows can opt out of swiping; every position defaults to swipeable.
 */
package com.dalviria.apex.swipemenulistview;

import android.widget.BaseAdapter;

public abstract class BaseSwipListAdapter extends BaseAdapter {

    public boolean getSwipEnableByPosition(int position){
        return true;
    }
}
