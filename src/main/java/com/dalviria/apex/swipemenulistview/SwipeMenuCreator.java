/*
 * Callback that fills an empty SwipeMenu with items for one row.
 */
package com.dalviria.apex.swipemenulistview;

public interface SwipeMenuCreator {

    public void create(SwipeMenu menu);

}
