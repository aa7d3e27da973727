/*
 * Each touch sample is stored as a point in mHWPointList, and every event triggers a redraw on the
 * calling thread. run locks the surface, paints it white and copies the strokes bitmap onto it. It
 * then draws into that bitmap: a dot on down, or a line from the last drawn point to the newest
 * one on move. Because the copy happens before the new mark is drawn, each mark reaches the screen
 * only on the next event's redraw. run depends on surfaceChanged having created mBitmap and
 * mbmpCanvas.
 */
package com.dalviria.zaltavan.rautils.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

/**
 * Surface view that records touch points and draws the strokes into an off-screen bitmap.
 */

public class SSignatureView extends SurfaceView implements SurfaceHolder.Callback, Runnable{
    private SurfaceHolder mHolder;
    private Bitmap mBitmap;
    /**
     * Default paint, black with hairline width, used both for the screen copy and for the strokes.
     */
    private Paint mPaint = new Paint();

    private Canvas mbmpCanvas;

    private ArrayList<ControllerPoint> mHWPointList = new ArrayList<>();


    int Touch_Action;
    int idx_lastaction;     //index of the last touched point in mHWPointList
    /**
     * Index of the last point drawn into the bitmap, which is the start of the next line; it
     * begins at 0.
     */
    int idx_lastdraw;

    /**
     * Calls run on the caller's thread, not a new one, even though the class implements Runnable.
     */
    void Draw()
    {
        run();
    }

    void TouchDown(MotionElement element) {
        ControllerPoint cp = getControlPoint(element);
        // The index is taken before add, so it equals the new point's index: with 3 points stored,
        // it becomes 3. The move and up handlers do the same.
        idx_lastaction = mHWPointList.size();
        mHWPointList.add(cp);
    }

    void TouchMove(MotionElement element) {
        ControllerPoint cp = getControlPoint(element);
        idx_lastaction = mHWPointList.size();
        mHWPointList.add(cp);
    }

    void TouchUp(MotionElement element) {
        ControllerPoint cp = getControlPoint(element);
        idx_lastaction = mHWPointList.size();
        mHWPointList.add(cp);
    }

    void clearcavas() {
        Canvas _cvs = mHolder.lockCanvas();
        _cvs.drawColor(Color.WHITE);
        mHolder.unlockCanvasAndPost(_cvs);
    }

    /**
     * Pressure and tool type are dropped here, and width stays 0.
     */
    ControllerPoint getControlPoint(MotionElement element) {
        return new ControllerPoint(element.x, element.y);
    }

    private MotionElement createMotionElement(MotionEvent event) {
        return new MotionElement(event.getX(), event.getY(), event.getPressure(), event.getToolType(0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        MotionEvent copy = MotionEvent.obtain(event);  // 复制事件对象

        Touch_Action = copy.getActionMasked();
        // Only down, move and up add a point; other actions still trigger a redraw but match no
        // drawing case.
        switch (Touch_Action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                TouchDown(createMotionElement(copy));
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                TouchMove(createMotionElement(copy));
                break;
            }

            case MotionEvent.ACTION_UP: {
                TouchUp(createMotionElement(copy));
                break;
            }
        }

        Draw(); //redraw synchronously
        // Returning true consumes the down event, so the rest of the gesture's events keep coming
        // to this view.
        return true;
    }

    protected SSignatureView(Context context) {
        super(context);
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        clearcavas();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The strokes' bitmap takes the surface's size.
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mbmpCanvas = new Canvas(mBitmap);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void run() {
        Canvas canvas = mHolder.lockCanvas();
        // With no canvas the frame is skipped, but the point stays recorded and idx_lastdraw stays
        // behind, so the next move draws one line across the gap.
        if (canvas == null) {
            return;
        }

        try {

            canvas.drawColor(Color.WHITE);

            //copy mBitmap to canvas to refresh the screen
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);


            ControllerPoint cp_draw = null, cp_action = null;
            int size = mHWPointList.size();
            if (size > 0) {
                cp_draw = mHWPointList.get(idx_lastdraw);
                cp_action = mHWPointList.get(idx_lastaction);
            }

            switch (Touch_Action) {
                case MotionEvent.ACTION_DOWN:
                    if (cp_action != null) {
                        mbmpCanvas.drawPoint(cp_action.x, cp_action.y, mPaint);
                        idx_lastdraw = idx_lastaction;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (cp_draw != null && cp_action != null) {
                        // E.g. idx_lastdraw 4 and idx_lastaction 5 draw the segment from point 4
                        // to point 5, and then 5 becomes the start of the next segment.
                        mbmpCanvas.drawLine(cp_draw.x, cp_draw.y, cp_action.x, cp_action.y, mPaint);
                        idx_lastdraw = idx_lastaction;
                    }
                    break;


                case MotionEvent.ACTION_UP:
                    // Nothing is drawn on up; the next down draws a lone dot and moves
                    // idx_lastdraw, so the next stroke starts at its own down point.
                    idx_lastdraw = idx_lastaction;
                    break;

                default:
                    break;
            }



        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Reached only after a successful lock, since the null case returned before the try.
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
