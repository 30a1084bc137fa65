/*
 * Base of the recognizers (card, passport MRZ, resident certificate). It holds the licence the
 * recognizer was built with and answers whether a detect core and type pair is allowed, scales the
 * detect box from view to frame pixels and keeps it with its four expected corners, gives the
 * region of interest of a frame, checks corners found in a region and moves them into frame
 * coordinates, and keeps the bitmaps and the result object that a recognizer reuses from frame to
 * frame. release() lets them go.
 */
package core_a.core_a.core_a.core_b.core_b;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public abstract class BaseRecognizer {

    public final AllowLicense license;

    /**
     * The detect box in frame pixels, and its four corners. The corner objects are made once and
     * refilled.
     */
    public DetectBox frameBox;
    public LeftDownPoint leftDownPoint;
    public LeftUpPoint leftUpPoint;
    public RightDownPoint rightDownPoint;
    public RightUpPoint rightUpPoint;

    /**
     * frameBitmap holds the frame and cropBitmap the crop handed out in resultImage.
     */
    public Bitmap frameBitmap;
    public CGImageDebug resultImage;
    public Bitmap cropBitmap;

    public BaseRecognizer(AllowLicense license) {
        this.license = license;
    }

    /**
     * True only when the licence has an edge-detect section that allows the pair.
     */
    public final boolean core_a(int detectCore, int detectType) {
        return license != null && license.getEdgeDetect() != null
                && license.getEdgeDetect().isAllow(detectCore, detectType);
    }

    /**
     * Scales the box, given in the view's coordinates, to a frame of width x height pixels.
     * Example: a box at (100,50) sized 200x100 in a 400x300 view becomes (200,100) sized 400x200
     * for an 800x600 frame.
     */
    public final void setDetectBox(DetectBox detectBox, int width, int height) {
        double scale = width / detectBox.getViewWidth();
        frameBox = new DetectBox();
        frameBox.setViewWidth(width);
        frameBox.setViewHeight(height);
        frameBox.setDetectBoxX(detectBox.getDetectBoxX() * scale);
        frameBox.setDetectBoxY(detectBox.getDetectBoxY() * scale);
        frameBox.setDetectBoxWidth(detectBox.getDetectBoxWidth() * scale);
        frameBox.setDetectBoxHeight(detectBox.getDetectBoxHeight() * scale);
        double x = frameBox.getDetectBoxX();
        double y = frameBox.getDetectBoxY();
        double right = x + frameBox.getDetectBoxWidth();
        double bottom = y + frameBox.getDetectBoxHeight();
        if (leftUpPoint == null) {
            leftUpPoint = new LeftUpPoint(0, 0);
            rightUpPoint = new RightUpPoint(0, 0);
            rightDownPoint = new RightDownPoint(0, 0);
            leftDownPoint = new LeftDownPoint(0, 0);
        }
        leftUpPoint.x = x;
        leftUpPoint.y = y;
        rightUpPoint.x = right;
        rightUpPoint.y = y;
        rightDownPoint.x = right;
        rightDownPoint.y = bottom;
        leftDownPoint.x = x;
        leftDownPoint.y = bottom;
    }

    /**
     * The detect box as a rectangle of the frame; it is not clipped, so cropping a frame with a
     * box that reaches past its edge fails.
     */
    public final Rect getRoi(Mat frame) {
        return new Rect((int) frameBox.getDetectBoxX(), (int) frameBox.getDetectBoxY(),
                (int) frameBox.getDetectBoxWidth(), (int) frameBox.getDetectBoxHeight());
    }

    /**
     * Drops the reused bitmaps and result without recycling them: images already handed to the
     * caller may still show them.
     */
    public void release() {
        frameBitmap = null;
        cropBitmap = null;
        resultImage = null;
    }

    /**
     * The answer to a frame that arrives while a detection runs: code 0 on a CGImage of its own,
     * so the running detection's result in resultImage is not overwritten.
     */
    public final CGImage busy() {
        CGImage busy = new CGImageDebug();
        busy.setResultCode(0);
        return busy;
    }

    /**
     * Plain Euclidean distance; for example, (0,0) to (3,4) gives 5.
     */
    public final double distance(double x0, double y0, double x1, double y1) {
        double x = Math.abs(x0 - x1);
        double y = Math.abs(y0 - y1);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Coordinates must lie within 0..width and 0..height, inclusive. Then top-right must be right
     * of top-left, bottom-right right of bottom-left, bottom-left below top-left and bottom-right
     * below top-right. Example: [10,10, 90,12, 88,60, 12,58] within 100x100 passes.
     */
    public final boolean isValidPoints(int[] points, int frameWidth, int frameHeight) {
        for (int index = 0; index < points.length; index += 2) {
            int x = points[index];
            if (x < 0 || x > frameWidth) {
                return false;
            }
            int y = points[index + 1];
            if (y < 0 || y > frameHeight) {
                return false;
            }
        }
        return (points[2] > points[0] // x axis rule
                && points[4] > points[6] // x axis rule
                && points[7] > points[1] // y axis rule
                && points[5] > points[3]); // y axis rule
    }

    // Moves the points found inside the roi back into frame coordinates
    public final int[] offsetPoints(int[] points, int frameWidth, int frameHeight, Rect roi) {
        // An all-zero array means nothing was found. Because only positive values count as data,
        // an array with no positive entry also returns null.
        if (points == null || points.length != 8) return null;
        boolean isAllZero = true;
        for (int data : points) {
            if (data > 0) isAllZero = false;
        }
        if (isAllZero) return null;
        // Validation runs in roi-local coordinates before the shift. Example: with roi at
        // (100,50), local (10,20) becomes (110,70).
        if (isValidPoints(points, frameWidth, frameHeight)) {
            int offsetCorrectPoints[] = new int[8];
            offsetCorrectPoints[0] = roi.x + points[0];
            offsetCorrectPoints[1] = roi.y + points[1];
            offsetCorrectPoints[2] = roi.x + points[2];
            offsetCorrectPoints[3] = roi.y + points[3];
            offsetCorrectPoints[4] = roi.x + points[4];
            offsetCorrectPoints[5] = roi.y + points[5];
            offsetCorrectPoints[6] = roi.x + points[6];
            offsetCorrectPoints[7] = roi.y + points[7];
            return offsetCorrectPoints;
        }
        return null;
    }

    /**
     * Copies the frame into frameBitmap and hands it out in resultImage. frameBitmap is made again
     * whenever the frame size changes, because Utils.matToBitmap needs the Mat and Bitmap
     * dimensions to match.
     */
    public final void setFrameBitmap(Mat frame) {
        if (frameBitmap == null || frameBitmap.getWidth() != frame.width() || frameBitmap.getHeight() != frame.height()) {
            frameBitmap = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(frame, frameBitmap);
        resultImage.setDetectBitmap(frameBitmap);
    }

    /**
     * The corners, x,y pairs ordered top-left, top-right, bottom-right, bottom-left, as a CGRect
     * whose width comes from the top edge and height from the right edge.
     */
    public final CGRect toRect(int[] points) {
        CGRect cgRect = new CGRect();
        cgRect.x = points[0];
        cgRect.y = points[1];
        cgRect.width = (double) points[2] - points[0];
        cgRect.height = (double) points[5] - points[3];
        cgRect.setLeftUpPoint(new LeftUpPoint(points[0], points[1]));
        cgRect.setRightUpPoint(new RightUpPoint(points[2], points[3]));
        cgRect.setRightDownPoint(new RightDownPoint(points[4], points[5]));
        cgRect.setLeftDownPoint(new LeftDownPoint(points[6], points[7]));
        return cgRect;
    }

    public abstract CGImage search(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException;
}
