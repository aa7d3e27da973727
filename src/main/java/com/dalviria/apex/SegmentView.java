package com.dalviria.apex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of segments, one for each child view that the layout declares inside it; one segment is
 * selected at a time, and a tap on a segment selects it and tells the listener its position.
 */
public class SegmentView extends LinearLayout {

    public interface onSegmentViewClickListener {
        void onSegmentViewClick(View v, int position);
    }

    private onSegmentViewClickListener mListener;
    private int mSelect = 0;

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int position = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelect(position);
                    if (mListener != null) {
                        mListener.onSegmentViewClick(v, position);
                    }
                }
            });
        }
        setSelect(mSelect);
    }

    public void setSegmentText(String text, int index) {
        ((TextView) getChildAt(index)).setText(text);
    }

    public void setOnSegmentViewClickListener(onSegmentViewClickListener listener) {
        mListener = listener;
    }

    /**
     * Marks the segment as selected; the listener is not called.
     */
    public void setSelect(int index) {
        mSelect = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
    }

    public int getSelect() {
        return mSelect;
    }
}
