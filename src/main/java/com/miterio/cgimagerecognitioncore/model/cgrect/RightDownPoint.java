/*
 * The bottom-right corner of a CGRect, in image pixels.
 * toString gives "RightDownPoint(x, y)", which the detectors write into their log lines.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class RightDownPoint {

    public double x;
    public double y;

    public RightDownPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "RightDownPoint(" + x + ", " + y + ")";
    }
}
