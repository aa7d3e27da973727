/*
 * A SwipeRefreshLayout that allows pull-to-refresh only for gestures whose first touch is within
 * the top 100 pixels of the view. Lower gestures are left to the child views.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class KPISwipeRefresh extends SwipeRefreshLayout {
    /**
     * Y of the latest ACTION_DOWN in this view's pixel coordinates; later events of the same
     * gesture are judged by it.
     */
    private float mFirstPointY = 0.0f;

    public KPISwipeRefresh(Context context) {
        super(context);
    }

    public KPISwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction()== MotionEvent.ACTION_DOWN){
            mFirstPointY = ev.getY();
        }

        // gestures starting below the top area are not handled as refresh
        if (mFirstPointY > 100) {
            // A gesture that starts at y = 150 is never intercepted, so the child keeps the whole
            // gesture.
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if(ev.getAction()== MotionEvent.ACTION_DOWN){
            mFirstPointY = ev.getY();
        }

        // The same check is repeated here because events can reach onTouchEvent directly when no
        // child handles them.
        if (mFirstPointY > 100) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
