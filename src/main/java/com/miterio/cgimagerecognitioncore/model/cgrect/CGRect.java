/*
 * A detected document region in image pixels: the bounding values x, y, width and height, and
 * the four corner points, which need not form a rectangle. Callers set the values and the corners
 * separately; nothing here keeps them in step.
 */
package com.miterio.cgimagerecognitioncore.model.cgrect;

public class CGRect {

    public double x;
    public double y;
    public double width;
    public double height;

    private LeftUpPoint leftUpPoint;
    private RightUpPoint rightUpPoint;
    private RightDownPoint rightDownPoint;
    private LeftDownPoint leftDownPoint;

    public LeftUpPoint getLeftUpPoint() {
        return leftUpPoint;
    }

    public void setLeftUpPoint(LeftUpPoint leftUpPoint) {
        this.leftUpPoint = leftUpPoint;
    }

    public RightUpPoint getRightUpPoint() {
        return rightUpPoint;
    }

    public void setRightUpPoint(RightUpPoint rightUpPoint) {
        this.rightUpPoint = rightUpPoint;
    }

    public RightDownPoint getRightDownPoint() {
        return rightDownPoint;
    }

    public void setRightDownPoint(RightDownPoint rightDownPoint) {
        this.rightDownPoint = rightDownPoint;
    }

    public LeftDownPoint getLeftDownPoint() {
        return leftDownPoint;
    }

    public void setLeftDownPoint(LeftDownPoint leftDownPoint) {
        this.leftDownPoint = leftDownPoint;
    }
}
