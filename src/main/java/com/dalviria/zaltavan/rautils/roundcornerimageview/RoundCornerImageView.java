/*
 * An image view that, for bitmap drawables, stretches the bitmap to the view size and draws it
 * through a rounded-rectangle mask. The corner radius is roundCorner pixels. The scaled copy and
 * the mask are built again on every draw. setRoundCorner stores the radius and schedules a redraw.
 */
package com.dalviria.zaltavan.rautils.roundcornerimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundCornerImageView extends AppCompatImageView {

    /**
     * The radius is in pixels, used for both x and y; it starts at 0, which gives square corners.
     */
    private int roundCorner;

    public int getRoundCorner() {
        return roundCorner;
    }

    /**
     * Shared by all drawing; onDraw switches its xfermode and resets it at the end.
     */
    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The constructor a layout inflates the view with.
     */
    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = this.getWidth();
        int height = this.getHeight();
        RectF rectF = new RectF(0, 0, width, height);

        // Only a bitmap is masked; no image, or any other drawable, is drawn as the plain view does.
        if (!(this.getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        Bitmap bitstmap = ((BitmapDrawable) this.getDrawable()).getBitmap();
        // With a null source rect, drawBitmap stretches the whole bitmap into the view and ignores
        // aspect ratio: 400x300 into a 200x100 view scales x by 0.5 and y by 1/3, so the copy
        // lines up with the mask at 0,0.
        if (bitstmap != null && width>0 && height>0) {
            Rect rect = new Rect(0,0, width, height);
            Bitmap bmResized = Bitmap.createBitmap(width, height, bitstmap.getConfig());
            Canvas resizedCanvas = new Canvas(bmResized);
            resizedCanvas.drawBitmap(bitstmap, null, rect, mPaint);
            bitstmap = bmResized;
        }

        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);

        // Example: in a 200x100 view with radius 16, the mask is opaque except outside the
        // 16-pixel arc at each corner.
        maskCanvas.drawRoundRect(rectF, roundCorner, roundCorner, mPaint);
        setLayerType(View.LAYER_TYPE_HARDWARE, mPaint);

        canvas.drawBitmap(mask, 0, 0, mPaint);
        // SRC_IN keeps bitmap pixels only where the mask drawn just before is opaque, so the
        // corners turn transparent; the hardware layer gives an offscreen target for this step.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitstmap, 0, 0, mPaint);
        // Reset so that the next onDraw draws the mask with normal source-over blending.
        mPaint.setXfermode(null);
    }

    public void setRoundCorner(int roundCorner) {
        this.roundCorner = roundCorner;
        // postInvalidate can be called from any thread, so the radius can be changed off the UI
        // thread.
        this.postInvalidate();
    }

}
