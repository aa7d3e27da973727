/*
 * Holds a stroke point in whole pixels plus a float width. The float constructor and setters cut
 * coordinates toward zero, so (12.9f, -3.7f) becomes (12, -3).
 */
package com.dalviria.zaltavan.rautils.signature;

public class ControllerPoint {
    public int x;
    public int y;
    public float width;

    public ControllerPoint() {
    }

    public ControllerPoint(float x, float y) {
        this.x = (int) x;
        this.y = (int) y;
    }

    public void set(float x, float y, float width) {
        this.x = (int) x;
        this.y = (int) y;
        this.width = width;
    }

    public void set(ControllerPoint cp) {
        this.x = cp.x;
        this.y = cp.y;
        this.width = cp.width;
    }

    public String toString() {
        return "X = " + x + "; Y = " + y + "; W = " + width;
    }
}
