/*
 * The top-right corner of a CGRect, in image pixels.
 * toString gives "RightUpPoint(x, y)", which the detectors write into their log lines.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class RightUpPoint {

    public double x;
    public double y;

    public RightUpPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        return "RightUpPoint(" + x + ", " + y + ")";
    }
}
