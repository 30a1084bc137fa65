/*
 * The top-left corner of a CGRect, in image pixels.
 * toString gives "LeftUpPoint(x, y)", which the detectors write into their log lines.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class LeftUpPoint {

    public double x;
    public double y;

    public LeftUpPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "LeftUpPoint(" + x + ", " + y + ")";
    }
}
