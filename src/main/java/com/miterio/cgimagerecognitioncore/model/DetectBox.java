/*
 * Mutable holder for a rectangle, given by its top-left corner, width and height, plus the size of
 * the view it was measured in; toPoints turns the rectangle into four integer corner points.
 */
package com.miterio.cgimagerecognitioncore.model;

public class DetectBox {

    public double detectBoxHeight;
    public double detectBoxWidth;
    public double detectBoxX;
    public double detectBoxY;
    public double viewHeight;
    public double viewWidth;

    public double getDetectBoxHeight() {
        return detectBoxHeight;
    }

    public double getDetectBoxWidth() {
        return detectBoxWidth;
    }

    public double getDetectBoxX() {
        return detectBoxX;
    }

    public double getDetectBoxY() {
        return detectBoxY;
    }

    public double getViewHeight() {
        return viewHeight;
    }

    public double getViewWidth() {
        return viewWidth;
    }

    public void setDetectBoxHeight(double detectBoxHeight) {
        this.detectBoxHeight = detectBoxHeight;
    }

    public void setDetectBoxWidth(double detectBoxWidth) {
        this.detectBoxWidth = detectBoxWidth;
    }

    public void setDetectBoxX(double detectBoxX) {
        this.detectBoxX = detectBoxX;
    }

    public void setDetectBoxY(double detectBoxY) {
        this.detectBoxY = detectBoxY;
    }

    public void setViewHeight(double viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(double viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Returns the corners as x,y pairs in the order top-left, top-right, bottom-right,
     * bottom-left, each truncated toward zero. Example: x=10, y=20.7, w=100, h=50.6 gives
     * [10,20,110,20,110,70,10,70]. The bottom edge adds the height to the already truncated y, so
     * it is 70, not 71.
     */
    public int[] toPoints() {
        int[] result = new int[8];

        result[0] = (int) detectBoxX;
        result[1] = (int) detectBoxY;
        result[2] = (int) (detectBoxX + detectBoxWidth);
        result[3] = (int) (detectBoxY);
        result[4] = (int) (detectBoxX + detectBoxWidth);
        result[5] = (int) (result[1] + detectBoxHeight);
        result[6] = (int) (detectBoxX);
        result[7] = result[5];
        return result;
    }
}
