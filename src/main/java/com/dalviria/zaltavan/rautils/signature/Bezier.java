package com.dalviria.zaltavan.rautils.signature;

/**
 * Smooths a stroke with quadratic curves: each piece runs from the midpoint before a sampled point
 * to the midpoint after it, with the sampled point as control; width is interpolated the same way.
 */
public class Bezier {
    private ControllerPoint mSource = new ControllerPoint();
    private ControllerPoint mControl = new ControllerPoint();
    private ControllerPoint mDestination = new ControllerPoint();
    private ControllerPoint mNextControl = new ControllerPoint();

    /**
     * The first piece is the straight half from the down point to the midpoint towards cur.
     */
    public void init(ControllerPoint last, ControllerPoint cur) {
        mSource.set(last);
        mNextControl.set(cur);
        // With last (0,0) and cur (10,0), the destination is (5,0) and the control is (2.5,0), so
        // the piece is a straight line.
        setMidpoint(mDestination, last, cur);
        setMidpoint(mControl, mSource, mDestination);
    }

    /**
     * The piece runs from the previous midpoint, through the previous point as control, to the
     * midpoint towards cur. For (0,0), (10,0), (10,10), it runs (5,0) via (10,0) to (10,5).
     */
    public void addNode(ControllerPoint cur) {
        mSource.set(mDestination);
        mControl.set(mNextControl);
        setMidpoint(mDestination, mNextControl, cur);
        // Kept as the next piece's control point.
        mNextControl.set(cur);
    }

    /**
     * The closing piece: straight from the last midpoint to the last point.
     */
    public void end() {
        mSource.set(mDestination);
        mDestination.set(mNextControl);
        setMidpoint(mControl, mSource, mDestination);
    }

    /**
     * A new point at t (0 to 1) along the current piece.
     */
    public ControllerPoint getPoint(double t) {
        // A fresh object on each call, so callers may keep the points they get.
        ControllerPoint point = new ControllerPoint();
        point.set((float) quadratic(mSource.x, mControl.x, mDestination.x, t),
                (float) quadratic(mSource.y, mControl.y, mDestination.y, t),
                (float) quadratic(mSource.width, mControl.width, mDestination.width, t));
        return point;
    }

    private static double quadratic(double p0, double p1, double p2, double t) {
        // t = 0 gives p0, t = 1 gives p2, and t = 0.5 gives (p0 + 2·p1 + p2) / 4.
        return (1 - t) * (1 - t) * p0 + 2 * t * (1 - t) * p1 + t * t * p2;
    }

    private static void setMidpoint(ControllerPoint out, ControllerPoint a, ControllerPoint b) {
        out.set((a.x + b.x) / 2f, (a.y + b.y) / 2f, (a.width + b.width) / 2f);
    }
}
