/*
 * Image view that draws a red circle outline over its image while it is flagged as selected.
 * setSelected stores the flag and requests a redraw, onSizeChanged records the view's size, and
 * onDraw uses that size to place the circle.
 */
package com.dalviria.apex.mainframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class TrackingImageView extends androidx.appcompat.widget.AppCompatImageView {

    private boolean mSelected = false;
    private Paint mBrush = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrackingImageView(Context context) {
        super(context);
    }

    public TrackingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TrackingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean getSelected() {
        return mSelected;
    }

    /**
     * Keeps its own flag instead of calling super, so getSelected reads mSelected, and each change
     * triggers a redraw.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelected = selected;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mSelected) {
            mBrush.setAntiAlias(true);
            mBrush.setDither(true);
            mBrush.setStyle(Paint.Style.STROKE);
            mBrush.setColor(Color.RED);
            Path path = new Path();
            // The radius is half the larger side, centred on the view. For a 100 by 60 view it is
            // 50 at (50, 30), so the circle runs past the top and bottom edges.
            float radius = (float) 0.5 * Math.max(mWidth, mHeight);
            path.addCircle((float) 0.5 * mWidth, (float) 0.5 * mHeight, radius, Path.Direction.CW);
            canvas.drawPath(path, mBrush);
        }
    }

    /**
     * Zero until the first layout, so nothing visible is drawn before then.
     */
    int mWidth;
    int mHeight;

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH) {
        super.onSizeChanged(width, height, oldW, oldH);
        mWidth = width;
        mHeight = height;
        invalidate();
    }
}
