/*
 * The bottom-left corner of a CGRect, in image pixels.
 * toString gives "LeftDownPoint(x, y)", which the detectors write into their log lines.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class LeftDownPoint {

    public double x;
    public double y;

    public LeftDownPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "LeftDownPoint(" + x + ", " + y + ")";
    }
}
