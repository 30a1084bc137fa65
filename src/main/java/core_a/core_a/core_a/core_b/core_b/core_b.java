/*
 * Card recognizer for every detect type other than the passport (3) and the resident certificate
 * (9). core_a finds the card's four borders inside the detect box through the native line search
 * and compares each corner with the box's expected corner against the configured threshold;
 * core_b searches the whole frame and accepts any card found. The straightening and quality checks
 * are left to the core's keystoneCorrection. Result codes: 0 busy (on a CGImage of its own), 1
 * accepted, 2 no card, 3 off target (the points found are still reported).
 */
package core_a.core_a.core_a.core_b.core_b;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.exception.CGLicenseException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class core_b extends core_a_2 {
    public static final String TAG = "core_b";

    /**
     * False while a detection runs; a frame that arrives meanwhile gets code 0.
     */
    public boolean detecting = true;

    public core_b(AllowLicense license) {
        super(license);
    }

    @Override
    public CGImage core_a(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException {
        if (!start(config)) {
            return busy();
        }
        try {
            if ((double) frame.width() / frame.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
                throw new CGException(25001, "Detect box and camera frame scale not the same [frame:" + frame.width() + "," + frame.height() + "][DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
            }
            core_a(detectBox, frame.width(), frame.height());
            setFrame(frame, config);
            int[] result = searchPoints(frame, core_a(frame), config);
            CGLogger.d(TAG, "detect result: " + core_f + "\n" + core_h + "\n" + core_g + "\n" + core_e);
            int threshold = config.getAutoDetectThreshold();
            if (result == null) {
                core_j.setDetectPoints(null);
                core_j.setResultCode(2);
            } else {
                core_j.setDetectPoints(toRect(result));
                boolean onTarget = distance(result[0], result[1], core_f.x, core_f.y) < threshold
                        && distance(result[2], result[3], core_h.x, core_h.y) < threshold
                        && distance(result[4], result[5], core_g.x, core_g.y) < threshold
                        && distance(result[6], result[7], core_e.x, core_e.y) < threshold;
                core_j.setResultCode(onTarget ? 1 : 3);
            }
            return core_j;
        } finally {
            detecting = true;
        }
    }

    public CGImage core_b(Mat frame, CGCoreConfig config) throws CGException {
        if (!start(config)) {
            return busy();
        }
        try {
            setFrame(frame, config);
            int[] result = searchPoints(frame, new Rect(0, 0, frame.width(), frame.height()), config);
            core_j.setDetectPoints(result == null ? null : toRect(result));
            core_j.setResultCode(result == null ? 2 : 1);
            return core_j;
        } finally {
            detecting = true;
        }
    }

    /**
     * Licence check (25132), then the busy test: false when another detection is running, and
     * the caller then answers with busy().
     */
    public final boolean start(CGCoreConfig config) throws CGException {
        if (!core_a(config.getDetectCore(), config.getDetectType())) {
            throw new CGLicenseException(25132, "This license is not permit for detect core[" + config.getDetectCore() + "] detect type[" + config.getDetectType() + "]");
        }
        if (core_j == null) core_j = new CGImageDebug();
        synchronized (this) {
            if (!detecting) {
                return false;
            }
            detecting = false;
        }
        return true;
    }

    /**
     * Copies the frame into core_i, made again when the frame size changes, and sets it with the
     * config values on core_j.
     */
    public final void setFrame(Mat frame, CGCoreConfig config) {
        core_j.setDetectCore(config.getDetectCore());
        core_j.setDetectType(config.getDetectType());
        core_j.setMode(config.getMode());
        if (core_i == null || core_i.getWidth() != frame.width() || core_i.getHeight() != frame.height()) {
            core_i = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(frame, core_i);
        core_j.setDetectBitmap(core_i);
    }

    /**
     * Runs the native line search on the roi and returns the corners in frame coordinates
     * (top-left, top-right, bottom-right, bottom-left), or null when nothing was found or the
     * corners lie outside the roi or are out of order.
     */
    public final int[] searchPoints(Mat frame, Rect roi, CGCoreConfig config) {
        Mat cropped = frame.submat(roi);
        int[] points = CGICoreMobile.CardFrame_SearchLine(cropped.getNativeObjAddr(), config.getDetectType());
        cropped.release();
        return offsetPoints(points, roi.width, roi.height, roi);
    }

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
}
