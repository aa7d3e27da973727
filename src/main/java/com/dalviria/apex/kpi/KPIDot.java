/*
 * A small view that draws a filled circle in dotColor, centred on its longer side and sized to its
 * shorter side. onSizeChanged caches the size and setDotColor triggers a redraw. A color of -1
 * falls back to the plain View drawing.
 */
package com.dalviria.apex.kpi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class KPIDot extends View {
    private int mWidth;
    private int mHeight;
    /**
     * -1 means no dot. Color.WHITE is also -1 as an ARGB int, so white draws no dot either.
     */
    int dotColor = -1;

    public KPIDot(Context context) {
        super(context);
    }

    public KPIDot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KPIDot(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (this.dotColor == -1) {
            super.onDraw(canvas);
        } else {
            // The background is made white whenever a dot is drawn.
            this.setBackgroundColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.dotColor);
            // The radius is half the shorter side. For a 40x20 view it is 10, cx is 10 + (40 - 20)
            // * 0.5 = 20 and cy is 10, so the circle sits centred horizontally.
            float radius = Math.min((float)this.mWidth, (float)this.mHeight) * 0.5F;
            float cx = radius + (this.mWidth - 2.0F * radius) * 0.5F;
            float cy = radius + (this.mHeight - 2.0F * radius) * 0.5F;
            float left = cx - radius;
            float up = cy - radius;
            float right = cx + radius;
            float bottom = cy + radius;
            RectF rectF = new RectF(left, up, right, bottom);
            // A full 360-degree sweep with useCenter true fills the whole circle.
            canvas.drawArc(rectF, 0.0F, 360.0F, true, paint);
        }

    }

    /**
     * The cached size is what onDraw uses for the radius and centre.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.mWidth = w;
        this.mHeight = h;
        this.invalidate();
    }

    public void setDotColor(int color) {
        this.dotColor = color;
        this.invalidate();
    }
}
