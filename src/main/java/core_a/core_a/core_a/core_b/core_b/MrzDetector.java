/*
 * Runs passport MRZ recognition on a camera frame and fills the shared CGImageDebug resultImage
 * with the frame bitmap, the crop bitmap, an estimated page rectangle and a result code. search
 * checks the license and the aspect ratio, then sets up the detect box for the frame size.
 * recognizeMrz then crops the frame to the region from getRoi(frame) and runs the native
 * recognizer on it. validMrzResult keeps only JSON whose CheckDigit is true. From its MRZRegion
 * the page corners are extrapolated, keystone-corrected and server-validated. Otherwise the
 * rectangle comes from the detect box alone with code 5. The bitmaps frameBitmap and cropBitmap
 * are reused across frames.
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
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

public class MrzDetector extends BaseRecognizer {
    public static final String TAG = "core_c";

    public MrzDetector(AllowLicense license) {
        super(license);
    }

    @Override
    public CGImage search(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException {
        // The license check runs before anything is allocated or drawn, so a rejected detect core
        // and type pair fails with code 25132 and leaves resultImage untouched.
        if (!core_a(config.getDetectCore(), config.getDetectType())) {
            throw new CGLicenseException(25132, "This license is not permit for detect core[" + config.getDetectCore() + "] detect type[" + config.getDetectType() + "]");
        }
        // resultImage is created once and reused, so each call overwrites fields of the same object
        // that earlier callers received.
        if (resultImage == null) resultImage = new CGImageDebug();
        // Detect box coordinates only map onto the frame when both width-to-height ratios match
        // exactly; any mismatch ends the call with code 25001.
        if ((double) frame.width() / frame.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
            throw new CGException(25001, "Detect box and camera frame scale not the same [frame:" + frame.width() + "," + frame.height() + "][DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
        }
        // Runs with the frame's pixel size before frameBox and the corner fields are read below.
        setDetectBox(detectBox, frame.width(), frame.height());

        resultImage.setDetectCore(config.getDetectCore());
        CGLogger.d(TAG, "set detect type: " + config.getDetectType());
        resultImage.setDetectType(config.getDetectType());
        resultImage.setMode(config.getMode());
        resultImage.setResult(null);
        setFrameBitmap(frame);


        // A crop failure throws CGException here, so the call ends before any result code or
        // points are set.
        String mrzText = recognizeMrz(frame);

        CGRect cgRect = new CGRect();

        double w, h, x, y;


        // Null both for unparseable output and for a false check digit; either case sends control
        // to the detect-box fallback branch.
        String mrzResult = validMrzResult(mrzText);

        if (mrzResult != null) {
            try {
                JSONObject result = new JSONObject(mrzResult);
                JSONObject mrzRegion = result.getJSONObject("MRZRegion");
                // Region values are read as strings and parsed with Integer.valueOf; a non-numeric
                // value throws NumberFormatException, which lands in the generic handler below.
                int mrzwidth = Integer.valueOf(mrzRegion.getString("w"));
                int mrzheight = Integer.valueOf(mrzRegion.getString("h"));
                int mrzx = Integer.valueOf(mrzRegion.getString("x"));
                int mrzy = Integer.valueOf(mrzRegion.getString("y"));
                // Estimate the document page (125 x 88 units) from the MRZ region
                w = mrzwidth * 125.0 / 114.0;
                h = w * 88.0 / 125.0;
                // Example: an MRZ 456 px wide gives w = 456*125/114 = 500 and h = 500*88/125 =
                // 352, so ow = oh = 4 px per unit, and the page origin lands 22 px left of and
                // 288.4 px above the MRZ's top-left. The detect box origin is added to mrzx and
                // mrzy.
                double ow = (w / 125.0);
                double oh = (h / 88.0);
                double testx = 5.5;
                double testy = 72.1;
                x = frameBox.getDetectBoxX() + mrzx - (ow * testx);
                y = frameBox.getDetectBoxY() + mrzy - (oh * testy);
                long matAddr = frame.getNativeObjAddr();
                // Warps the frame in place to the page corners, clockwise from top-left and each
                // truncated to int. The last argument receives the detect type in the border
                // detector but is fixed at 3 here.
                CGICoreMobile.CardFrame_KeystoneCorrection(matAddr, (int) x, (int) y, (int) x + (int) w, (int) y, (int) x + (int) w, (int) y + (int) h, (int) x, (int) y + (int) h, 3);
                // Reads the corrected pixels through the same native address, so it must follow
                // the keystone call.
                boolean ret = CGICoreMobile.MRZRecognizer_PassportMRZServerValidation(matAddr);
                CGLogger.i("Passport mrz verify: " + ret);
                // Only a server-validated result gets code 1; every other outcome in this branch
                // ends with 5.
                if (ret) resultImage.setResultCode(1);
                else resultImage.setResultCode(5);
            } catch (JSONException e) {
                CGLogger.e("mrz result json parse fail: " + mrzResult);
                // Same page proportions as the success path, but sized from the detect box width
                // and anchored at the detect box origin with a 70.1-unit upward offset instead of
                // 72.1.
                w = frameBox.getDetectBoxWidth() * 125.0 / 114.0;
                h = w * 88.0 / 125.0;
                double oh = (h / 88.0);
                double ow = (w / 125.0);
                double testx = 5.5;
                double testy = 70.1;
                x = frameBox.getDetectBoxX() - (ow * testx);
                y = frameBox.getDetectBoxY() - (oh * testy);
                resultImage.setResultCode(5);
            } catch (Exception e) {
                // Also covers the NumberFormatException from region values and failures of the
                // native calls, falling back to the same detect-box rectangle.
                CGLogger.e("Check mrz valid fail: " + e.getMessage());

                w = frameBox.getDetectBoxWidth() * 125.0 / 114.0;
                h = w * 88.0 / 125.0;
                double oh = (h / 88.0);
                double ow = (w / 125.0);
                double testx = 5.5;
                double testy = 70.1;
                x = frameBox.getDetectBoxX() - (ow * testx);
                y = frameBox.getDetectBoxY() - (oh * testy);
                resultImage.setResultCode(5);
            }

            // The reused corner fields are overwritten with the rectangle's top-left, top-right,
            // bottom-right and bottom-left.
            cgRect.x = x;
            cgRect.y = y;
            cgRect.width = w;
            cgRect.height = h;
            leftUpPoint.x = x;
            leftUpPoint.y = y;
            rightUpPoint.x = (x + w);
            rightUpPoint.y = y;
            rightDownPoint.x = (x + w);
            rightDownPoint.y = (y + h);
            leftDownPoint.x = x;
            leftDownPoint.y = (y + h);

            cgRect.setLeftUpPoint(leftUpPoint);
            cgRect.setRightUpPoint(rightUpPoint);
            cgRect.setRightDownPoint(rightDownPoint);
            cgRect.setLeftDownPoint(leftDownPoint);
            resultImage.setDetectPoints(cgRect);
            // The raw MRZ JSON is set only when the detect core is 2.
            if (config.getDetectCore() == 2) {
                resultImage.setResult(mrzResult);
            }
        } else {
            // Recognition gave nothing usable, so the frame is neither corrected nor validated;
            // the rectangle is built from the detect box alone.
            w = frameBox.getDetectBoxWidth() * 125.0 / 114.0;
            h = w * 88.0 / 125.0;
            double oh = (h / 88.0);
            double ow = (w / 125.0);
            double testx = 5.5;
            double testy = 70.1;
            x = frameBox.getDetectBoxX() - (ow * testx);
            y = frameBox.getDetectBoxY() - (oh * testy);
            cgRect.x = x;
            cgRect.y = y;
            cgRect.width = w;
            cgRect.height = h;
            leftUpPoint.x = x;
            leftUpPoint.y = y;
            rightUpPoint.x = (x + w);
            rightUpPoint.y = y;
            rightDownPoint.x = (x + w);
            rightDownPoint.y = (y + h);
            leftDownPoint.x = x;
            leftDownPoint.y = (y + h);
            cgRect.setLeftUpPoint(leftUpPoint);
            cgRect.setRightUpPoint(rightUpPoint);
            cgRect.setRightDownPoint(rightDownPoint);
            cgRect.setLeftDownPoint(leftDownPoint);
            resultImage.setDetectPoints(cgRect);
            resultImage.setResultCode(5);
        }
        return resultImage;
    }

    // Returns the result only when its check digit passed
    public final String validMrzResult(String mrzText) {
        // Any parse error or a missing CheckDigit key is logged and gives null, the same as a
        // false check digit.
        try {
            JSONObject result = new JSONObject(mrzText);
            boolean checkDigit = result.getBoolean("CheckDigit");
            if (checkDigit) {
                return mrzText;
            } else {
                return null;
            }
        } catch (Exception e) {
            CGLogger.e(TAG, "can't parse mrz result: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns the native recognizer's raw JSON string for the cropped region and publishes the
     * crop to resultImage as its crop bitmap.
     */
    public final String recognizeMrz(Mat frame) throws CGException {
        Rect roi = null;
        Mat cropped = null;
        try {
            roi = getRoi(frame);
            cropped = new Mat(frame, roi);
            // cropBitmap is rebuilt only when it is missing, recycled or a different size from the
            // crop; a live old bitmap is recycled first.
            if (cropBitmap == null || (cropBitmap != null && cropBitmap.isRecycled())
                    || cropped.width() != cropBitmap.getWidth() || cropped.height() != cropBitmap.getHeight()) {
                if (cropBitmap != null && !cropBitmap.isRecycled()) cropBitmap.recycle();
                cropBitmap = Bitmap.createBitmap(cropped.width(), cropped.height(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(cropped, cropBitmap);
            resultImage.setCropBitmap(cropBitmap);
            return CGICoreMobile.MRZRecognizer_PassportMRZRecognize(cropped.getNativeObjAddr());
        } catch (CvException e) {
            CGLogger.e(TAG, "cropped: " + cropped);
            CGLogger.e(TAG, "cropBitmap: " + (cropBitmap != null ? cropBitmap.getWidth() + " " + cropBitmap.getHeight() : null));
            CGLogger.e(TAG, "points: " + leftUpPoint);
            CGLogger.e(TAG, "points: " + rightUpPoint);
            CGLogger.e(TAG, "points: " + leftDownPoint);
            CGLogger.e(TAG, "points: " + rightDownPoint);
            CGLogger.e(TAG, "mat: " + frame.width() + "," + frame.height());
            CGLogger.e(TAG, "roi: " + roi);
            CGLogger.e(TAG, "cv exception: " + e.getLocalizedMessage());
            throw new CGException(25001, "crop image fail");
        } catch (Exception e) {
            // Any other failure, including one from the native call, is rewrapped with code 25001
            // and its message.
            throw new CGException(25001, e.getMessage());
        } finally {
            if (cropped != null) cropped.release();
        }
    }
}
