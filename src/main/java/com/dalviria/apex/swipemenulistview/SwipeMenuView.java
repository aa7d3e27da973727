/*
 * Builds one TextView button per menu item, sized from the item's width and the full row height,
 * and reports a tap on any button to one listener together with the row position that
 * SwipeMenuLayout.setPosition stored.
 */
package com.dalviria.apex.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The buttons of one row's swipe menu, side by side, in the order of the menu's items.
 */
public class SwipeMenuView extends LinearLayout implements View.OnClickListener {

    public interface OnSwipeItemClickListener {
        void onItemClick(SwipeMenuView view, SwipeMenu menu, int index);
    }

    private SwipeMenu mMenu;
    /**
     * Row position in the list; set through SwipeMenuLayout.setPosition and read back by the list
     * when a button is clicked.
     */
    private int position;
    private OnSwipeItemClickListener onItemClickListener;

    public SwipeMenuView(SwipeMenu menu, SwipeMenuListView listView) {
        super(listView.getContext());
        mMenu = menu;
        setOrientation(HORIZONTAL);
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView button = new TextView(getContext());
            // The button id is the item's index, which onClick passes on as the clicked index.
            button.setId(i);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            button.setText(item.getTitle());
            // TextView.setTextSize takes sp, matching SwipeMenuItem's title size.
            button.setTextSize(item.getTitleSize());
            button.setTextColor(item.getTitleColor());
            button.setOnClickListener(this);
            addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(this, mMenu, v.getId());
        }
    }

    public void setOnSwipeItemClickListener(OnSwipeItemClickListener listener) {
        onItemClickListener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
