/*
 * Turns each row into a swipe-menu row by wrapping the adapter, and decides in onTouchEvent
 * whether a gesture is a vertical scroll, a horizontal swipe of the touched row, or a normal list
 * touch. A swipe moves the touched SwipeMenuLayout with the finger, and on release either opens it
 * fully and records it as the open row, or closes it. The open row is closed again by the next
 * touch down or by a menu button click, and menuClosed clears it and reports the close. The
 * listeners for clicks, swipe start and end, and open and close are each optional.
 */
package com.dalviria.apex.swipemenulistview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows slide left under the finger to show a menu made by the menu creator;
 * a tap on a menu button reaches the menu item click listener. One row is open at a time.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * Returns true to keep the menu open, false to close it.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    private static final int TOUCH_STATE_NONE = 0;
    private static final int TOUCH_STATE_SWIPE = 1;
    private static final int TOUCH_STATE_SCROLL = 2;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuStateChangeListener mOnMenuStateChangeListener;
    private Interpolator mCloseInterpolator = new DecelerateInterpolator();
    private Interpolator mOpenInterpolator = new DecelerateInterpolator();

    /**
     * Distance in pixels a finger must move before the gesture counts as a scroll or a swipe.
     */
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * TOUCH_STATE_NONE until the current gesture is classed; reset on every ACTION_DOWN.
     */
    private int mTouchState;
    private int mTouchPosition;
    private SwipeMenuLayout mTouchView;
    private SwipeMenuLayout mOpenView;
    /**
     * Position of the open row, kept so menuClosed can report it after mOpenView is cleared.
     */
    private int mOpenPosition;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Wraps the adapter so that each row gets the creator's menu and its buttons reach the menu
     * item click listener.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new SwipeMenuAdapter(getContext(), adapter) {
            @Override
            public void createMenu(SwipeMenu menu) {
                // Without a creator the menu is left as the adapter made it.
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
            }

            @Override
            public void onItemClick(SwipeMenuView view, SwipeMenu menu, int index) {
                boolean keepOpen = false;
                if (mOnMenuItemClickListener != null) {
                    keepOpen = mOnMenuItemClickListener.onMenuItemClick(view.getPosition(), menu, index);
                }
                // A button click closes the menu unless the listener asks to keep it open; with no
                // listener it closes.
                if (!keepOpen && mOpenView != null) {
                    mOpenView.smoothCloseMenu();
                    menuClosed();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mTouchState = TOUCH_STATE_NONE;
                // pointToPosition gives -1 off the rows; getChildAt then returns null for the
                // out-of-range index, so mTouchView stays null and no swipe can start.
                mTouchPosition = pointToPosition((int) mDownX, (int) mDownY);
                View child = getChildAt(mTouchPosition - getFirstVisiblePosition());
                mTouchView = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                // While a menu is open, a touch that misses its buttons only closes it.
                if (mOpenView != null) {
                    mOpenView.smoothCloseMenu();
                    menuClosed();
                    mTouchView = null;
                    // The list never sees this down event, so it starts no press on a row.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dx grows as the finger moves left, matching the offset sign swipeTo uses.
                float dx = mDownX - ev.getX();
                float dy = ev.getY() - mDownY;
                if (mTouchState == TOUCH_STATE_NONE && mTouchView != null && mTouchView.getSwipEnable()) {
                    // Vertical movement is checked first, so a move beyond the slop both ways
                    // becomes a scroll; once classed, the state holds until the next down. Example
                    // with slop 16: 20 left and 5 down is a swipe, 20 left and 18 down is a
                    // scroll.
                    if (Math.abs(dy) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_SCROLL;
                    } else if (Math.abs(dx) > mTouchSlop) {
                        mTouchState = TOUCH_STATE_SWIPE;
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipeStart(mTouchPosition);
                        }
                        // The list drops its press, so the swipe is not taken as a tap.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mTouchState == TOUCH_STATE_SWIPE) {
                    // Returning true keeps the list from scrolling while the row follows the
                    // finger; swipeTo clamps dx to the menu width.
                    mTouchView.swipeTo((int) dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchState == TOUCH_STATE_SWIPE) {
                    mTouchState = TOUCH_STATE_NONE;
                    // Opens past half the menu: with a 300-pixel menu an offset of 151 opens and
                    // 150 closes.
                    if (mTouchView.getOffset() > mTouchView.getMenuWidth() / 2) {
                        mTouchView.smoothOpenMenu();
                        mOpenView = mTouchView;
                        mOpenPosition = mTouchPosition;
                        if (mOnMenuStateChangeListener != null) {
                            mOnMenuStateChangeListener.onMenuOpen(mTouchPosition);
                        }
                    } else {
                        mTouchView.smoothCloseMenu();
                    }
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeEnd(mTouchPosition);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void menuClosed() {
        mOpenView = null;
        if (mOnMenuStateChangeListener != null) {
            mOnMenuStateChangeListener.onMenuClose(mOpenPosition);
        }
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        mOnMenuStateChangeListener = listener;
    }

    public Interpolator getCloseInterpolator() {
        return mCloseInterpolator;
    }

    public Interpolator getOpenInterpolator() {
        return mOpenInterpolator;
    }
}
