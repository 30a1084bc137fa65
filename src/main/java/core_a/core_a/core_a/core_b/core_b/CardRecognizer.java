/*
 * Card recognizer for every detect type other than the passport (3) and the resident certificate
 * (9). search finds the card's four borders inside the detect box through the native line search
 * and compares each corner with the box's expected corner against the configured threshold;
 * searchWholeFrame searches the whole frame and accepts any card found. The straightening and quality checks
 * are left to the core's keystoneCorrection. Result codes: 0 busy (on a CGImage of its own), 1
 * accepted, 2 no card, 3 off target (the points found are still reported).
 */
package core_a.core_a.core_a.core_b.core_b;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.CGImageDebug;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.exception.CGLicenseException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class CardRecognizer extends BaseRecognizer {
    public static final String TAG = "core_b";

    /**
     * False while a detection runs; a frame that arrives meanwhile gets code 0.
     */
    public boolean detecting = true;

    public CardRecognizer(AllowLicense license) {
        super(license);
    }

    @Override
    public CGImage search(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException {
        if (!start(config)) {
            return busy();
        }
        try {
            if ((double) frame.width() / frame.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
                throw new CGException(25001, "Detect box and camera frame scale not the same [frame:" + frame.width() + "," + frame.height() + "][DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
            }
            setDetectBox(detectBox, frame.width(), frame.height());
            setFrame(frame, config);
            int[] result = searchPoints(frame, getRoi(frame), config);
            CGLogger.d(TAG, "detect result: " + leftUpPoint + "\n" + rightUpPoint + "\n" + rightDownPoint + "\n" + leftDownPoint);
            int threshold = config.getAutoDetectThreshold();
            if (result == null) {
                resultImage.setDetectPoints(null);
                resultImage.setResultCode(2);
            } else {
                resultImage.setDetectPoints(toRect(result));
                boolean onTarget = distance(result[0], result[1], leftUpPoint.x, leftUpPoint.y) < threshold
                        && distance(result[2], result[3], rightUpPoint.x, rightUpPoint.y) < threshold
                        && distance(result[4], result[5], rightDownPoint.x, rightDownPoint.y) < threshold
                        && distance(result[6], result[7], leftDownPoint.x, leftDownPoint.y) < threshold;
                resultImage.setResultCode(onTarget ? 1 : 3);
            }
            return resultImage;
        } finally {
            detecting = true;
        }
    }

    public CGImage searchWholeFrame(Mat frame, CGCoreConfig config) throws CGException {
        if (!start(config)) {
            return busy();
        }
        try {
            setFrame(frame, config);
            int[] result = searchPoints(frame, new Rect(0, 0, frame.width(), frame.height()), config);
            resultImage.setDetectPoints(result == null ? null : toRect(result));
            resultImage.setResultCode(result == null ? 2 : 1);
            return resultImage;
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
        if (resultImage == null) resultImage = new CGImageDebug();
        synchronized (this) {
            if (!detecting) {
                return false;
            }
            detecting = false;
        }
        return true;
    }

    /**
     * Sets the config values and the frame's bitmap on resultImage.
     */
    public final void setFrame(Mat frame, CGCoreConfig config) {
        resultImage.setDetectCore(config.getDetectCore());
        resultImage.setDetectType(config.getDetectType());
        resultImage.setMode(config.getMode());
        setFrameBitmap(frame);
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
}
