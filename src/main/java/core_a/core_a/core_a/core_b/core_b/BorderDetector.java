/*
 * Finds the four borders of a card in a camera frame and checks that each corner lies near its
 * expected position. Once they do, it keystone-corrects the frame and, in mode 1, reads a resident
 * certificate MRZ from a fixed band. search lets one detection run at a time through the detecting
 * flag and prepares resultImage and frameBitmap. It then calls searchPoints, which crops to
 * getRoi(frame), runs the native line search and passes the eight coordinates through offsetPoints
 * and isValidPoints. The points are compared with the box's four corners using the configured
 * threshold. Result codes: 0 busy, 2 none found, 3 off target, 1 accepted, 5 MRZ
 * rejected.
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
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import java.util.Arrays;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class BorderDetector extends BaseRecognizer {
    /**
     * Set to false under the lock when a detection starts and back to true just before a normal
     * return.
     */
    public boolean detecting = true;
    public static final String TAG = "core_d";

    public BorderDetector(AllowLicense license) {
        super(license);
    }

    @Override
    public CGImage search(final DetectBox detectBox, final Mat frame, CGCoreConfig config) throws CGException {
        if (!core_a(config.getDetectCore(), config.getDetectType())) {
            throw new CGLicenseException(25132, "This license is not permit for detect core[" + config.getDetectCore() + "] detect type[" + config.getDetectType() + "]");
        }
        if (resultImage == null) resultImage = new CGImageDebug();
        // Skip this frame while a previous detection is still running
        synchronized (this) {
            // Check and clear happen together under the lock, so two threads can't both start. A
            // second caller gets busy(), leaving resultImage to the running detection.
            if (!detecting) {
                return busy();
            }
            detecting = false;
        }

        if ((double) frame.width() / frame.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
            detecting = true;
            throw new CGException(25001, "Detect box and camera frame scale not the same [frame:" + frame.width() + "," + frame.height() + "][DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
        }
        // Runs with the frame's pixel size before frameBox and the corner fields are read below.
        setDetectBox(detectBox, frame.width(), frame.height());

        CGLogger.d(TAG, "[doDetectBorder]: " + frame);
        resultImage.setDetectCore(config.getDetectCore());
        CGLogger.d(TAG, "set detect type: " + config.getDetectType());
        resultImage.setDetectType(config.getDetectType());
        resultImage.setMode(config.getMode());
        resultImage.setResult(null);
        setFrameBitmap(frame);
        // Points are x,y pairs in frame coordinates, ordered top-left, top-right, bottom-right,
        // bottom-left. They are null when nothing valid was found, and a search failure throws
        // CvException.
        int[] result = searchPoints(frame, config);

        CGLogger.d(TAG, "detect result: " + Arrays.toString(result));
        CGLogger.d(TAG, "detect result: " + leftUpPoint + "\n" + rightUpPoint + "\n" + rightDownPoint + "\n" + leftDownPoint);
        // The threshold is in frame pixels. Example: with 40, a top-left found at (130,100)
        // against an expected (100,60) is 50 away, so the frame gets code 3 even if the other
        // three corners match.
        int threshold = config.getAutoDetectThreshold();

        // Every detected corner must lie within the threshold of the expected corner
        if (result == null || (
                !(distance(result[0], result[1], leftUpPoint.x, leftUpPoint.y) < threshold) ||
                        !(distance(result[2], result[3], rightUpPoint.x, rightUpPoint.y) < threshold) ||
                        !(distance(result[4], result[5], rightDownPoint.x, rightDownPoint.y) < threshold) ||
                        !(distance(result[6], result[7], leftDownPoint.x, leftDownPoint.y) < threshold)
        )) {
            if (result == null) {
                resultImage.setDetectPoints(null);
                resultImage.setResultCode(2);
            } else {
                // Off-target points are still reported with code 3. Width comes from the top edge
                // and height from the right edge.
                resultImage.setDetectPoints(toRect(result));
                resultImage.setResultCode(3);
            }
        } else {
            // Warps the frame in place to the detected quadrilateral, so the band cropped below
            // comes from the corrected image.
            CGICoreMobile.CardFrame_KeystoneCorrection(frame.getNativeObjAddr(), result[0], result[1], result[2], result[3], result[4], result[5], result[6], result[7], config.getDetectType());
            // MRZ band of a card 54 units high
            double ratio = frame.height() / 54.;
            // Example: a 540-px-high frame gives ratio 10, so the band starts at row 328, is 160
            // rows tall and spans the full width.
            int roiy = (int) (ratio * 32.8);
            int roiheight = (int) (ratio * 16);

            Rect mrzCodeRegion = new Rect(0, roiy, frame.width(), roiheight);
            // submat shares memory with the frame, so cropped is a view into the corrected image,
            // not a copy.
            Mat cropped = frame.submat(mrzCodeRegion);
            // cropBitmap is created when it is missing, recycled or a different size from the crop.
            if (cropBitmap == null || cropBitmap.isRecycled() || cropBitmap.getWidth() != cropped.width() || cropBitmap.getHeight() != cropped.height())
                cropBitmap = Bitmap.createBitmap(cropped.width(), cropped.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(cropped, cropBitmap);
            resultImage.setCropBitmap(cropBitmap);
            // Mode 1 also requires a readable MRZ; any other mode accepts the corrected card on
            // border detection alone with code 1.
            if (resultImage.getMode() == 1) {
                String mrzText = CGICoreMobile.MRZRecognizer_ResidentCertificateMRZRecognize(cropped.getNativeObjAddr());
                // Only the crop's native address was needed, so it is released before the returned
                // JSON is parsed.
                cropped.release();
                try {
                    JSONObject result2 = new JSONObject(mrzText);
                    String code = result2.getString("Code");
                    boolean checkDigit = result2.getBoolean("CheckDigit");


                    // Acceptance needs both Code "0" and a true CheckDigit; otherwise the points
                    // are cleared and code 5 is set.
                    if ("0".equals(code) && checkDigit) {
                        resultImage.setDetectPoints(toRect(result));
                        if (config.getDetectCore() == 2) {
                            resultImage.setResult(mrzText);
                        }

                        resultImage.setResultCode(1);
                    } else {
                        resultImage.setDetectPoints(null);
                        resultImage.setResultCode(5);
                    }
                } catch (Exception e) {
                    // Malformed JSON or a missing Code or CheckDigit key ends the same way as a
                    // failed check.
                    CGLogger.e(TAG, "can't parse mrz result: " + e.getMessage());
                    resultImage.setDetectPoints(null);
                    resultImage.setResultCode(5);
                }
            } else {
                resultImage.setDetectPoints(toRect(result));
                resultImage.setResultCode(1);
                cropped.release();
            }
        }

        // Reopens detection for the next frame; the aspect check and a failed line search reopen
        // it before they throw.
        detecting = true;
        return resultImage;
    }

    public final int[] searchPoints(Mat frame, CGCoreConfig config) {
        Rect roi = null;
        try {
            // The bounds come from the detect box size, because the native search returns
            // coordinates inside the roi crop.
            int frameWidth = (int) frameBox.getDetectBoxWidth();
            int frameHeight = (int) frameBox.getDetectBoxHeight();
            roi = getRoi(frame);
            Mat cropped = frame.submat(roi);
            long matAddr = cropped.getNativeObjAddr();
            CGLogger.d(TAG, "do SearchLine: " + matAddr);
            // The native result may be null, the wrong length or all zeros; offsetPoints turns
            // each of these into null.
            int response[] = CGICoreMobile.CardFrame_SearchLine(matAddr, config.getDetectType());
            int result[] = offsetPoints(response, frameWidth, frameHeight, roi);
            // Frees only the submat header; the frame's pixels stay intact for the keystone step.
            cropped.release();
            return result;
        } catch (Exception e) {
            // Any failure, including one from the native search, is logged with the corner and roi
            // state and rethrown as CvException, which search does not catch; detection is reopened
            // first so later frames are not taken for busy.
            detecting = true;
            CGLogger.e(TAG, "points: " + leftUpPoint);
            CGLogger.e(TAG, "points: " + rightUpPoint);
            CGLogger.e(TAG, "points: " + leftDownPoint);
            CGLogger.e(TAG, "points: " + rightDownPoint);
            CGLogger.e(TAG, "mat: " + frame.width() + "," + frame.height());
            CGLogger.e(TAG, "roi: " + roi);
            throw new CvException(e.getLocalizedMessage());
        }
    }
}
