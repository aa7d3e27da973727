/*
 * Lays one list row out as content and menu side by side, both shifted left by one offset between
 * 0 and the menu's measured width. swipeTo sets the offset and re-runs layout, and the smooth
 * methods animate the offset to 0 or to the full width with the list's interpolators. Starting an
 * animation or calling closeMenu cancels the one before, so at most one runs at a time.
 */
package com.dalviria.apex.swipemenulistview;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

/**
 * One list row: the row's own view, with its swipe menu hidden past the right edge. Swiping
 * left slides the row by up to the menu's width and shows the menu in the space it leaves.
 */
public class SwipeMenuLayout extends FrameLayout {

    private View mContentView;
    private SwipeMenuView mMenuView;
    private Interpolator mCloseInterpolator;
    private Interpolator mOpenInterpolator;
    /**
     * Pixels the row is slid left: 0 is closed, the menu width is fully open.
     */
    private int mOffset;
    private boolean mSwipEnable = true;
    private ValueAnimator mAnimator;

    public SwipeMenuLayout(View contentView, SwipeMenuView menuView,
                           Interpolator closeInterpolator, Interpolator openInterpolator) {
        super(contentView.getContext());
        mContentView = contentView;
        mMenuView = menuView;
        mCloseInterpolator = closeInterpolator;
        mOpenInterpolator = openInterpolator;
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Example: width 1080, menu 300, offset 120: content spans -120 to 960 and the menu 960 to
        // 1260, so 120 pixels of menu show at the right edge.
        mContentView.layout(-mOffset, 0, width - mOffset, height);
        mMenuView.layout(width - mOffset, 0, width - mOffset + mMenuView.getMeasuredWidth(), height);
    }

    public View getContentView() {
        return mContentView;
    }

    public int getMenuWidth() {
        return mMenuView.getMeasuredWidth();
    }

    public boolean getSwipEnable() {
        return mSwipEnable;
    }

    public void setSwipEnable(boolean swipEnable) {
        mSwipEnable = swipEnable;
    }

    public void setPosition(int position) {
        mMenuView.setPosition(position);
    }

    /**
     * Slides the row to the given offset, kept between closed (0) and fully open.
     */
    public void swipeTo(int offset) {
        // Clamps so a drag past either end stops: with a 300-pixel menu, 450 gives 300 and -40
        // gives 0. requestLayout is what moves the views, since onLayout reads mOffset.
        mOffset = Math.max(0, Math.min(offset, getMenuWidth()));
        requestLayout();
    }

    public int getOffset() {
        return mOffset;
    }

    public void closeMenu() {
        // Stops a running animation first, or its next update would move the row away from 0
        // again.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        swipeTo(0);
    }

    public void smoothOpenMenu() {
        smoothSwipeTo(getMenuWidth(), mOpenInterpolator);
    }

    public void smoothCloseMenu() {
        smoothSwipeTo(0, mCloseInterpolator);
    }

    private void smoothSwipeTo(int offset, Interpolator interpolator) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the current offset, so a row released mid-drag or mid-animation continues
        // from where it is.
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setInterpolator(interpolator);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                swipeTo((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }
}
