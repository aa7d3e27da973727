/*
 * Captures a handwritten signature by turning touch samples into a variable-width Bezier trail,
 * painted as runs of ovals onto an offscreen bitmap that onDraw copies to the screen. onTouchEvent
 * records the masked action in Touch_Action and passes the sample to TouchDown, TouchMove or
 * TouchUp. These append raw samples to mMeasurePointList and curve points to mComputePointList,
 * and move idx_drawend. invalidate then makes onDraw paint only the points between idx_drawstart
 * and idx_drawend, then advance idx_drawstart. The paint, bitmap and bitmap canvas come from init
 * on the first onDraw, so touches do nothing before the view has drawn once.
 */
package com.dalviria.zaltavan.rautils.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class SignatureView extends View {

    public int penColor = Color.BLACK;//默认颜色

    public int penWidth = 25;//默认宽度
    /**
     * Scales the pixel distance between samples into a velocity, so a 50 px move gives 0.5.
     */
    public double DIS_VEL_CAL_FACTOR = 0.01F;
    public double mLastVel;
    public double mLastWidth;
    float WIDTH_THRES_MAX = 0.6F;

    public Bezier mBezier = new Bezier();
    private Bitmap mBitmap;//签名布
    private Canvas mbmpCanvas;
    private ControllerPoint mCurPoint;
    /**
     * Curve sampling density: each full 10 px of movement adds one Bezier sample.
     */
    int STEPFACTOR = 10;
    private Paint mPaint;
    /**
     * Masked action of the latest touch event, written by onTouchEvent and read by onDraw to
     * choose between a dot and line segments; -1 before any touch.
     */
    int Touch_Action = -1;

    /**
     * Window into mComputePointList still to be painted; onDraw draws from idx_drawstart to
     * idx_drawend and then sets start to end, so each point is painted once.
     */
    int idx_drawstart = 0;
    int idx_drawend = 0;

    private ArrayList<ControllerPoint> mMeasurePointList = new ArrayList<>();//记录采用点
    private ArrayList<ControllerPoint> mComputePointList = new ArrayList<>();//记录计算完的贝塞尔曲线点

    /**
     * Previous accepted sample; distances, and so velocities, are measured from it.
     */
    private ControllerPoint mLastPoint = new ControllerPoint(0, 0);

    int idx_lastaction = 0;
    /**
     * Pixels equal to this value count as background when clearBlank looks for ink.
     */
    private int mBackColor = 0;

    /**
     * None of the constructors call init; it runs from the first onDraw.
     */
    public SignatureView(Context context) {
        super(context);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MotionElement createMotionElement(MotionEvent event) {
        return new MotionElement(event.getX(), event.getY(), event.getPressure(), event.getToolType(0));
    }

    /**
     * 手指按下事件
     *
     * @param element
     */
    void TouchDown(MotionElement element) {

        // Touches are ignored until init has created the paint in the first onDraw.
        if (mPaint == null) {
            return;
        }
        idx_lastaction = (mMeasurePointList.size());
        if (mPaint == null) {
            throw new NullPointerException("paint 笔不可能为null哦");
        }
        mMeasurePointList.clear();
        clear(); // also resets the draw window that the last stroke left


        ControllerPoint lastPoint = new ControllerPoint(element.x, element.y);
        // Stylus width follows pressure; a finger starts at 0.8 of penWidth, 20 px at the default
        // 25.
        if (element.tooltype == MotionEvent.TOOL_TYPE_STYLUS) {//压感笔
            mLastWidth = element.pressure * penWidth;

        } else {
            mLastWidth = penWidth * 0.8; //子笔
        }
        lastPoint.width = (float) mLastWidth;


        mLastVel = 0;
        mMeasurePointList.add(lastPoint);
        // onDraw paints the down point as a dot, and a tap's up samples a curve that starts here.
        mComputePointList.add(lastPoint);
        // Starts the curve with both ends on the down point; the first move restarts it from here
        // with a real second point.
        mBezier.init(lastPoint, lastPoint);
        mLastPoint = lastPoint;

    }

    /**
     * 手指移动事件
     *
     * @param element
     */
    void TouchMove(MotionElement element) {

        if (mPaint == null) return;
        idx_lastaction = (mMeasurePointList.size());
        ControllerPoint point = new ControllerPoint(element.x, element.y);

        if (mMeasurePointList.size() > 0) {
            ControllerPoint pl = mMeasurePointList.get(mMeasurePointList.size() - 1);
            //去重,某些设备会触发两次，导致重复，影响逻辑处理
            if (pl.x == point.x && pl.y == point.y) {
                return;
            }
        }
        // A 50 px jump from the last sample gives len 50 and vel 0.5.
        double len = Math.hypot((point.x - mLastPoint.x), (point.y - mLastPoint.y));
        double vel = len * DIS_VEL_CAL_FACTOR;
        double curWidth;

        // Only the down point is recorded so far, so the curve restarts from it to this point;
        // later moves extend it with addNode instead.
        if (mMeasurePointList.size() < 2) {
            if (element.tooltype == MotionEvent.TOOL_TYPE_STYLUS) {//压感笔
                curWidth = element.pressure * penWidth;
            } else {
                curWidth = calcNewWidth((vel), mLastVel, len, 1.5D);//正常笔
            }
            point.width = ((float) curWidth);
            mBezier.init(mLastPoint, point);
        } else {

            // mLastVel is set before the width call, so both velocity arguments carry this move's
            // value.
            mLastVel = (vel);
            if (element.tooltype == MotionEvent.TOOL_TYPE_STYLUS) {//压感笔
                curWidth = element.pressure * penWidth;
            } else {
                curWidth = calcNewWidth((vel), mLastVel, len, 1.5);
            }
            point.width = (float) curWidth;
            mBezier.addNode(point);
        }

        mLastWidth = curWidth;
        mMeasurePointList.add(point);
        // Fills mComputePointList with curve samples and advances idx_drawend; the invalidate in
        // onTouchEvent then gets them painted.
        moveNeetToDo(len);//移动需要执行的，抽离出来  moveNeetToDo
        //画动作在onDraw里面

        mLastPoint = point;
    }

    /**
     * 手指松开事件
     *
     * @param element
     */
    void TouchUp(MotionElement element) {

        if (mPaint == null) return;//触摸笔为null 不操作
        idx_lastaction = (mMeasurePointList.size());
        //准备画线
        //最后一个点

        mCurPoint = new ControllerPoint(element.x, element.y);
        double len = Math.hypot(mCurPoint.x - mLastPoint.x, mCurPoint.y - mLastPoint.y);
        if (element.tooltype == MotionEvent.TOOL_TYPE_STYLUS) {//压感笔
            mCurPoint.width = element.pressure * penWidth;
        } else {
            // A finger stroke tapers to zero width at lift-off.
            mCurPoint.width = 0;
        }

        mMeasurePointList.add(mCurPoint);
        mBezier.addNode(mCurPoint);

        // Same density as moveNeetToDo: a 25 px final move gives 25 / 10 + 1 = 3 samples, step
        // 1/3.
        double step = 1 / (double) ((int) len / STEPFACTOR + 1);

        // Samples the curve once before mBezier.end() and once after it, adding both runs of
        // points; unlike moveNeetToDo, repeated points are not skipped.
        for (double i = 0; i < 1; i += step) {
            ControllerPoint cp = mBezier.getPoint(i);
            mComputePointList.add(cp);
        }
        mBezier.end();
        for (double i = 0; i < 1; i += step) {
            ControllerPoint cp = mBezier.getPoint(i);
            mComputePointList.add(cp);
        }

        // onDraw paints the tail up to the lift-off point, as it does for a move.
        idx_drawend = mComputePointList.size() - 1;


    }


    /**
     * Width falls exponentially with a 40/60 blend of previous and current velocity, penWidth * (2
     * * MODIFY_F)^(-blend). With penWidth 25, MODIFY_F 1.5 and both velocities 0.5, that is 25 /
     * sqrt(3), about 14.4 px; zero velocity gives the full penWidth.
     */
    public double calcNewWidth(double vel, double lastVel, double distance, double MODIFY_F) {

        double fCalWidth = penWidth * Math.exp(-(lastVel * 0.4 + vel * 0.6) * (Math.log(MODIFY_F * 2.0D)));

        if (distance * DIS_VEL_CAL_FACTOR > WIDTH_THRES_MAX) {//速度太快的情况下
        }

        return fCalWidth;

    }

    /**
     * Forgets all samples and curve points and rewinds the draw window, but leaves ink already on
     * the bitmap; reset erases that too.
     */
    public void clear() {

        mComputePointList.clear();
        mMeasurePointList.clear();

        idx_drawstart = 0;
        idx_drawend = 0;

    }


    /**
     * Cuts from the bitmap the bounding box of pixels that differ from mBackColor, widened by p_w
     * on each side and clamped to the bitmap; returns null before init has created the bitmap.
     */
    public Bitmap clearBlank(int p_w) {
        if (mBitmap != null) {
            int l_intHeight = mBitmap.getHeight();
            int l_intWidth = mBitmap.getWidth();

            int[] l_intArrayColor = new int[l_intWidth];
            int l_intTop = 0;
            int l_intLeft = 0;
            int l_intRight = 0;
            int l_intBottom = 0;


            // Top edge: the first row, scanning down, holding any non-background pixel.
            for (int y = 0; y < l_intHeight; y++) {
                mBitmap.getPixels(l_intArrayColor, 0, l_intWidth, 0, y,
                        l_intWidth, 1);
                boolean l_boolFindBreak = false;
                for (int x : l_intArrayColor) {
                    if (x != mBackColor) {
                        l_intTop = y;
                        l_boolFindBreak = true;
                        break;
                    }
                }
                if (l_boolFindBreak) {
                    break;
                }
            }


            // Bottom edge: the same scan, upward from the last row.
            for (int y = l_intHeight - 1; y >= 0; y--) {
                mBitmap.getPixels(l_intArrayColor, 0, l_intWidth, 0, y,
                        l_intWidth, 1);
                boolean l_boolFindBreak = false;
                for (int x : l_intArrayColor) {
                    if (x != mBackColor) {
                        l_intBottom = y;
                        l_boolFindBreak = true;
                        break;
                    }
                }
                if (l_boolFindBreak) {
                    break;
                }
            }

            // Column scans read one full column at a time, so the buffer is resized to the height.
            l_intArrayColor = new int[l_intHeight];
            for (int x = 0; x < l_intWidth; x++) {
                mBitmap.getPixels(l_intArrayColor, 0, 1, x, 0, 1,
                        l_intHeight);
                boolean l_boolFindBreak = false;
                for (int y : l_intArrayColor) {
                    if (y != mBackColor) {
                        l_intLeft = x;
                        l_boolFindBreak = true;
                        break;
                    }
                }
                if (l_boolFindBreak) {
                    break;
                }
            }

            // Right edge, scanning leftward; column 0 is not visited, so the bound stays 0 if ink
            // is only there.
            for (int x = l_intWidth - 1; x > 0; x--) {
                mBitmap.getPixels(l_intArrayColor, 0, 1, x, 0, 1,
                        l_intHeight);
                boolean l_boolFindBreak = false;
                for (int y : l_intArrayColor) {
                    if (y != mBackColor) {
                        l_intRight = x;
                        l_boolFindBreak = true;
                        break;
                    }
                }
                if (l_boolFindBreak) {
                    break;
                }
            }

            // Bounds stay 0 when no ink is found, so a blank bitmap with padding 10 yields an 11
            // by 11 crop at the top-left corner; negative padding counts as 0.
            if (p_w < 0) {
                p_w = 0;
            }
            l_intLeft = l_intLeft - p_w;
            if (l_intLeft <= 0) {
                l_intLeft = 0;
            }
            l_intTop = l_intTop - p_w;
            if (l_intTop <= 0) {
                l_intTop = 0;
            }

            l_intRight = l_intRight + p_w;
            if (l_intRight > l_intWidth - 1) {
                l_intRight = l_intWidth - 1;
            }
            l_intBottom = l_intBottom + p_w;
            if (l_intBottom > l_intHeight - 1) {
                l_intBottom = l_intHeight - 1;
            }
            // With ink spanning columns 40 to 140 and padding 10, the crop runs from 30 with a
            // width of 121.
            return Bitmap.createBitmap(mBitmap, l_intLeft, l_intTop,
                    l_intRight - l_intLeft + 1, l_intBottom - l_intTop + 1);
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    ControllerPoint getControlPoint(MotionElement element) {

        return new ControllerPoint(element.x, element.y);
    }

    /**
     * Builds the paint from penColor and penWidth, plus the bitmap canvas every stroke is drawn
     * on. Fill style makes the ovals solid and the round cap makes drawPoint a round dot. Later
     * changes to penColor or penWidth do not reach mPaint. The bitmap takes the view's current
     * width and height.
     */
    void init(Context ctx) {
        mPaint = new Paint();
        mPaint.setColor(penColor); //设置画笔颜色
        mPaint.setStrokeWidth(penWidth);  //设置画笔宽度
        mPaint.setStyle(Paint.Style.FILL);  //设置画笔模式为填充  画圆点需要实心
        mPaint.setStrokeCap(Paint.Cap.ROUND); //设置笔触圆角
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setAlpha(255);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeMiter(1);//笔触突出部分的长度
        DisplayMetrics metrics = new DisplayMetrics();
        // Read from the resources, so any context works, a themed wrapper included.
        metrics.setTo(ctx.getResources().getDisplayMetrics());

        measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        //初始化画布
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mbmpCanvas = new Canvas(mBitmap);
        mbmpCanvas.drawColor(Color.TRANSPARENT);
    }


    /**
     * 根据线段长度，插入各个点，需要处理的逻辑
     *
     * @param len 两点之间的距离
     */
    protected void moveNeetToDo(double len) {
        // The cast binds to len before dividing: a 35 px move gives 3 + 1 = 4 steps, sampling t =
        // 0, 0.25, 0.5 and 0.75.
        int steps = (int) len / STEPFACTOR + 1;
        steps = steps == 1 ? 1 : steps;//最低1
        double step = 1 / (double) steps;

        for (double i = 0; i < 1; i += step) {
            ControllerPoint cp = mBezier.getPoint(i);
            if (mComputePointList.size() > 0) {
                ControllerPoint pl = mComputePointList.get(mComputePointList.size() - 1);
                //去重,某些设备会触发两次，导致重复，影响逻辑处理
                if (pl.x == cp.x && pl.y == cp.y) {
                    continue;
                }
            }
            mComputePointList.add(cp);
        }

        idx_drawend = mComputePointList.size() - 1;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The first draw creates paint and bitmap, which also enables touch handling.
        if (mPaint == null) {
            init(getContext());
        }
        if (canvas == null) {
            super.onDraw(canvas);
            return;
        }
        ControllerPoint Start = null;
        ControllerPoint End = null;
        // The indices stay inside the list because clear rewinds both to 0 whenever it empties the
        // list.
        if (mComputePointList.size() > 0) {
            Start = mComputePointList.get(idx_drawstart);
            End = mComputePointList.get(idx_drawend);

        }

        switch (Touch_Action) {
            case MotionEvent.ACTION_DOWN:
                //画点、不动的轨迹
                if (End != null) {
                    // After TouchDown the window is just index 0, so this paints the down point as
                    // a round dot penWidth across.
                    mbmpCanvas.drawPoint(End.x, End.y, mPaint);
                    idx_drawstart = idx_drawend;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                double w1, w2;
                if (Start != null && End != null) {
                    // 每次循环绘制 i 与 i+1 两点之间的线段
                    for (int i = idx_drawstart; i < idx_drawend; ) {
                        //画点
                        Canvas bmpCanvas = mbmpCanvas;
                        // Each pass reads points i and i+1; the ++i in these reads is what
                        // advances the loop.
                        double x1 = mComputePointList.get(i).x;
                        double y1 = mComputePointList.get(i).y;
                        w1 = mComputePointList.get(i).width;
                        double x2 = mComputePointList.get(++i).x;
                        double y2 = mComputePointList.get(i).y;
                        w2 = mComputePointList.get(i).width;
                        Paint paint = mPaint;
                        double distance = Math.hypot(x1 - x2, y1 - y2); //1 两点间长度

                        // Oval count grows with segment length and pen width: at the default width
                        // 25, a 9 px segment gets 9 / 3 + 1 = 4 ovals; pens under 6 place one
                        // every 2 px, pens over 60 every 4 px.
                        int steps = (int) (paint.getStrokeWidth() < 6 ? distance / 2 :
                                paint.getStrokeWidth() > 60 ? distance / 4 : distance / 3) + 1;
                        // Position and width are stepped linearly; the oval at j = 0 sits on point
                        // i, and point i+1 is painted as the start of the next pair or of the next
                        // frame's window.
                        double xs = (x2 - x1) / steps;
                        double ys = (y2 - y1) / steps;
                        double ws = (w2 - w1) / steps;//3 宽度每个点之间的变化量
                        for (int j = 0; j < steps; j++) {
                            RectF rt = new RectF();

                            // Oval box is w1/2 wide and w1 tall around the current position,
                            // giving a nib-like stroke; width 20 gives a 10 by 20 box.
                            rt.set((float) (x1 - w1 / 4), (float) (y1 - w1 / 2), (float) (x1 + w1 / 4), (float) (y1 + w1 / 2));
                            bmpCanvas.drawOval(rt, paint);//画椭圆
                            x1 += xs;
                            y1 += ys;
                            w1 += ws;
                        }


                    }
                    // Earlier ink stays on the bitmap, so the next frame draws only the new tail.
                    idx_drawstart = idx_drawend;

                }
                break;
        }

        //不应该直接画到可视层取，应该画到画布上，再显示到屏幕

        canvas.drawBitmap(mBitmap, 0, 0, mPaint);
        super.onDraw(canvas);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Works on a copy from MotionEvent.obtain; only the first pointer's position, pressure and
        // tool type are read.
        MotionEvent e = MotionEvent.obtain(event);
        Touch_Action = e.getActionMasked();
        switch (Touch_Action) {
            case MotionEvent.ACTION_DOWN:
                TouchDown(createMotionElement(e));
                break;
            case MotionEvent.ACTION_UP:
                TouchUp(createMotionElement(e));
                break;
            case MotionEvent.ACTION_MOVE:
                TouchMove(createMotionElement(e));
                break;
            default:
                break;
        }

        // Schedules onDraw for the points just added; returning true keeps the rest of the gesture
        // coming to this view.
        invalidate();
        return true;
    }

    /**
     * Forgets all points, then wipes the bitmap to transparent with the CLEAR transfer mode;
     * mbmpCanvas exists only after init, so this needs the view to have drawn once.
     */
    public void reset(){
        clear();
        Paint clearPaint = new Paint();
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        clearPaint.setXfermode(porterDuffXfermode);
        mbmpCanvas.drawPaint(clearPaint);
        invalidate();
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SignatureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
