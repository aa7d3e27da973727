/*
 * A ViewPager whose paging can be switched off in two ways. With scrollEnable false, it ignores
 * touches and never intercepts. View-touch mode holds a fake drag open and blocks interception and
 * arrow-key paging. The mode starts on, without a fake drag, until setViewTouchMode is called.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class KPIViewPager extends ViewPager  {
    private boolean scrollEnable = true;
    /**
     * Starts true, so interception and arrow paging stay blocked until setViewTouchMode(false) is
     * called.
     */
    private boolean mViewTouchMode = true;

    public boolean getScrollEnable() {
        return this.scrollEnable;
    }

    public void setScrollEnable(boolean enable) {
        this.scrollEnable = enable;
    }

    public KPIViewPager(Context context) {
        super(context);
    }

    public KPIViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Begins a fake drag when turning the mode on and ends it when turning the mode off. The
     * isFakeDragging checks keep begin and end calls paired across repeated calls.
     */
    public void setViewTouchMode(boolean enabled) {
        if (enabled && !this.isFakeDragging()) {
            this.beginFakeDrag();
        } else if (!enabled && this.isFakeDragging()) {
            this.endFakeDrag();
        }

        this.mViewTouchMode = enabled;
    }

    public boolean arrowScroll(int direction) {
        if (this.mViewTouchMode) {
            return false;
        } else {
            // Only the left and right directions are passed on for arrow-key paging; every other
            // direction returns false.
            return direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT ? false : super.arrowScroll(direction);
        }
    }

    /**
     * The pager intercepts child touches only when view-touch mode is off and scrolling is
     * enabled.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!this.mViewTouchMode && this.scrollEnable) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    /**
     * Only scrollEnable gates direct touches; view-touch mode does not apply here.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        if (this.scrollEnable) {
            return super.onTouchEvent(ev);
        } else {
            return false;
        }
    }

}
