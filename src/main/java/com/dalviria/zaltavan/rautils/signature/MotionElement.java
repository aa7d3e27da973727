/*
 * Holds one touch sample's coordinates, pressure and tool type, copied from a MotionEvent.
 */
package com.dalviria.zaltavan.rautils.signature;

public class MotionElement {
    public float x;
    public float y;
    public float pressure;
    public int tooltype;

    public MotionElement(float x, float y, float pressure, int tooltype) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.tooltype = tooltype;
    }
}
