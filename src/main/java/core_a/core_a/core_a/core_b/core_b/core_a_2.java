/*
 * Base of the recognizers (card, passport MRZ, resident certificate). It holds the licence the
 * recognizer was built with and answers whether a detect core and type pair is allowed, scales the
 * detect box from view to frame pixels and keeps it with its four expected corners, gives the
 * region of interest of a frame, checks corners found in a region and moves them into frame
 * coordinates, and keeps the bitmaps and the result object that a recognizer reuses from frame to
 * frame. core_a() lets them go.
 */
package core_a.core_a.core_a.core_b.core_b;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public abstract class core_a_2 {

    public final AllowLicense license;

    /**
     * The detect box in frame pixels, and its corners: core_f top-left, core_h top-right, core_g
     * bottom-right, core_e bottom-left. The corner objects are made once and refilled.
     */
    public DetectBox core_d;
    public LeftDownPoint core_e;
    public LeftUpPoint core_f;
    public RightDownPoint core_g;
    public RightUpPoint core_h;

    /**
     * core_i holds the frame and core_k the crop handed out in core_j.
     */
    public Bitmap core_i;
    public CGImageDebug core_j;
    public Bitmap core_k;

    public core_a_2(AllowLicense license) {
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
    public final void core_a(DetectBox detectBox, int width, int height) {
        double scale = width / detectBox.getViewWidth();
        core_d = new DetectBox();
        core_d.setViewWidth(width);
        core_d.setViewHeight(height);
        core_d.setDetectBoxX(detectBox.getDetectBoxX() * scale);
        core_d.setDetectBoxY(detectBox.getDetectBoxY() * scale);
        core_d.setDetectBoxWidth(detectBox.getDetectBoxWidth() * scale);
        core_d.setDetectBoxHeight(detectBox.getDetectBoxHeight() * scale);
        double x = core_d.getDetectBoxX();
        double y = core_d.getDetectBoxY();
        double right = x + core_d.getDetectBoxWidth();
        double bottom = y + core_d.getDetectBoxHeight();
        if (core_f == null) {
            core_f = new LeftUpPoint(0, 0);
            core_h = new RightUpPoint(0, 0);
            core_g = new RightDownPoint(0, 0);
            core_e = new LeftDownPoint(0, 0);
        }
        core_f.x = x;
        core_f.y = y;
        core_h.x = right;
        core_h.y = y;
        core_g.x = right;
        core_g.y = bottom;
        core_e.x = x;
        core_e.y = bottom;
    }

    /**
     * The detect box as a rectangle of the frame; it is not clipped, so cropping a frame with a
     * box that reaches past its edge fails.
     */
    public final Rect core_a(Mat frame) {
        return new Rect((int) core_d.getDetectBoxX(), (int) core_d.getDetectBoxY(),
                (int) core_d.getDetectBoxWidth(), (int) core_d.getDetectBoxHeight());
    }

    /**
     * Drops the reused bitmaps and result without recycling them: images already handed to the
     * caller may still show them.
     */
    public void core_a() {
        core_i = null;
        core_k = null;
        core_j = null;
    }

    /**
     * The answer to a frame that arrives while a detection runs: code 0 on a CGImage of its own,
     * so the running detection's result in core_j is not overwritten.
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

    public abstract CGImage core_a(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException;
}
