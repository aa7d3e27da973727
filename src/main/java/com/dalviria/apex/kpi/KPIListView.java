/*
 * A ListView that tells its listener whether a finger is on it, then keeps normal list scrolling.
 * KPICell registers itself to relay this as KPIListTouched.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class KPIListView extends ListView {

    /**
     * KPIListViewTouchListener let other know about touch listener action.
     */
    public interface KPIListViewTouchListener {
        public void KPIListViewTouched(boolean viewTouched);
    }

    private KPIListViewTouchListener mListener;

    public KPIListView(Context context) {
        super(context);

    }

    public KPIListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPIListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(KPIListViewTouchListener listener) {
        this.mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getAction() is compared without masking, so multi-touch pointer events carry an index
        // and match none of these branches.
        if (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.mListener != null) {
                this.mListener.KPIListViewTouched(true);
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (this.mListener != null) {
                this.mListener.KPIListViewTouched(false);
            }
        }
        // The event always goes on to ListView, so reporting never stops scrolling or item taps.
        return super.onTouchEvent(ev);
    }
}
