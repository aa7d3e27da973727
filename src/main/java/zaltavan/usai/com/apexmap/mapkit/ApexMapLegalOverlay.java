/*
 * Draws the "OpenStreetMap" label near the map's lower-left corner and reports taps on it. Each
 * draw measures the text, stores the label's box in textRect and then paints the label.
 * onSingleTapConfirmed tests taps against that stored box, so no tap is recognized before the
 * first draw. A tap on the label goes to the listener set through setListener, if one is set.
 */
package zaltavan.usai.com.apexmap.mapkit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Display the OpenStreetMap Legal notice.
 */

public class ApexMapLegalOverlay extends Overlay {

    /**
     * Null until the first draw, then replaced on every draw. x is the label's horizontal centre
     * and y its vertical middle, both in map view pixels.
     */
    private TextRect textRect;
    private Paint textPaint;
    private LegalClickListener listener;

    public interface LegalClickListener {
        void legalTextDidClick(ApexMapLegalOverlay legalOverlay);
    }

    public ApexMapLegalOverlay(MapView mapView) {
        float density = mapView.getContext().getResources().getDisplayMetrics().density;

        textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        // Text size scales with screen density, so at a density of 2.0 the text is set to 24 px.
        textPaint.setTextSize(12 * density);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        // Centre alignment makes the x passed to drawText the middle of the text rather than its
        // left edge.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {

        int mapViewHeight = mapView.getHeight();

        String legalText = "OpenStreetMap";

        Rect textBounds = new Rect();
        textPaint.getTextBounds(legalText, 0, legalText.length(), textBounds);
        int textWidth = textBounds.width();
        int textHeight = textBounds.height();

        // For a text width of 100 px, textX is 10 + 50 = 60, which puts the label's left edge 10
        // px from the view's left side.
        float textX = 10 + textWidth * 0.5f;
        // For a map height of 800 and a text height of 20, textY is 770, so the stored box spans
        // 760 to 780 vertically.
        float textY = mapViewHeight - textHeight - 10;

        textRect = new TextRect(textX, textY, textWidth, textHeight);

        // drawText takes a baseline, so the stored middle is moved down by half the text height
        // before drawing.
        canvas.drawText(legalText, textX, textY + textHeight * 0.5f, textPaint);

    }

    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        // check if the legal text has been clicked

        float touchX = event.getX();
        float touchY = event.getY();

        if (null != textRect) {
            // x is the label's centre and y its middle, so the box reaches half the size each way.
            float left = textRect.x - textRect.width * 0.5f;
            float right = textRect.x + textRect.width * 0.5f;
            float top = textRect.y - textRect.height * 0.5f;
            float bottom = textRect.y + textRect.height * 0.5f;
            boolean isTouchedLegalText = touchX >= left && touchX <= right && touchY >= top && touchY <= bottom;

            if (isTouchedLegalText) {
                if (null != listener) {
                    listener.legalTextDidClick(this);
                }
                // The tap counts as handled even when no listener is set.
                return true;
            }
        }
        // Taps outside the label are passed to the base class, but false is returned whatever the
        // base class answers.
        super.onSingleTapConfirmed(event, mapView);
        return false;
    }

    public void setListener(LegalClickListener legalDelegateListener) {
        this.listener = legalDelegateListener;
    }

    private class TextRect {
        float x;
        float y;
        int width;
        int height;

        TextRect(float x, float y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;

        }
    }
}
