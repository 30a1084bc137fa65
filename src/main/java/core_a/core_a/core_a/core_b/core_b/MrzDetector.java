/*
 * Runs passport MRZ recognition on a camera frame and fills the shared CGImageDebug result core_j
 * with the frame bitmap, the crop bitmap, an estimated page rectangle and a result code. core_a
 * checks the license and the aspect ratio, then sets up the detect box for the frame size.
 * recognizeMrz then crops the frame to the region from core_a(frame) and runs the native
 * recognizer on it. validMrzResult keeps only JSON whose CheckDigit is true. From its MRZRegion
 * the page corners are extrapolated, keystone-corrected and server-validated. Otherwise the
 * rectangle comes from the detect box alone with code 5. The bitmaps core_i and core_k are reused
 * across frames.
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

public class MrzDetector extends core_a_2 {
    public static final String TAG = "core_c";

    public MrzDetector(AllowLicense license) {
        super(license);
    }

    @Override
    public CGImage core_a(DetectBox detectBox, Mat frame, CGCoreConfig config) throws CGException {
        // The license check runs before anything is allocated or drawn, so a rejected detect core
        // and type pair fails with code 25132 and leaves core_j untouched.
        if (!core_a(config.getDetectCore(), config.getDetectType())) {
            throw new CGLicenseException(25132, "This license is not permit for detect core[" + config.getDetectCore() + "] detect type[" + config.getDetectType() + "]");
        }
        // core_j is created once and reused, so each call overwrites fields of the same object
        // that earlier callers received.
        if (core_j == null) core_j = new CGImageDebug();
        // Detect box coordinates only map onto the frame when both width-to-height ratios match
        // exactly; any mismatch ends the call with code 25001.
        if ((double) frame.width() / frame.height() != detectBox.getViewWidth() / detectBox.getViewHeight()) {
            throw new CGException(25001, "Detect box and camera frame scale not the same [frame:" + frame.width() + "," + frame.height() + "][DetectBox:" + detectBox.getDetectBoxWidth() + "," + detectBox.getDetectBoxHeight() + "]");
        }
        // Runs with the frame's pixel size before core_d and the corner fields are read below.
        core_a(detectBox, frame.width(), frame.height());

        core_j.setDetectCore(config.getDetectCore());
        CGLogger.d(TAG, "set detect type: " + config.getDetectType());
        core_j.setDetectType(config.getDetectType());
        core_j.setMode(config.getMode());
        core_j.setResult(null);
        // core_i is allocated again whenever the frame size changes, because Utils.matToBitmap
        // needs the Mat and Bitmap dimensions to match.
        if (core_i == null || core_i.getWidth() != frame.width() || core_i.getHeight() != frame.height()) {
            core_i = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
        }
        Utils.matToBitmap(frame, core_i);
        core_j.setDetectBitmap(core_i);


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
                x = core_d.getDetectBoxX() + mrzx - (ow * testx);
                y = core_d.getDetectBoxY() + mrzy - (oh * testy);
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
                if (ret) core_j.setResultCode(1);
                else core_j.setResultCode(5);
            } catch (JSONException e) {
                CGLogger.e("mrz result json parse fail: " + mrzResult);
                // Same page proportions as the success path, but sized from the detect box width
                // and anchored at the detect box origin with a 70.1-unit upward offset instead of
                // 72.1.
                w = core_d.getDetectBoxWidth() * 125.0 / 114.0;
                h = w * 88.0 / 125.0;
                double oh = (h / 88.0);
                double ow = (w / 125.0);
                double testx = 5.5;
                double testy = 70.1;
                x = core_d.getDetectBoxX() - (ow * testx);
                y = core_d.getDetectBoxY() - (oh * testy);
                core_j.setResultCode(5);
            } catch (Exception e) {
                // Also covers the NumberFormatException from region values and failures of the
                // native calls, falling back to the same detect-box rectangle.
                CGLogger.e("Check mrz valid fail: " + e.getMessage());

                w = core_d.getDetectBoxWidth() * 125.0 / 114.0;
                h = w * 88.0 / 125.0;
                double oh = (h / 88.0);
                double ow = (w / 125.0);
                double testx = 5.5;
                double testy = 70.1;
                x = core_d.getDetectBoxX() - (ow * testx);
                y = core_d.getDetectBoxY() - (oh * testy);
                core_j.setResultCode(5);
            }

            // The reused corner fields core_f, core_h, core_g and core_e are overwritten with the
            // rectangle's top-left, top-right, bottom-right and bottom-left.
            cgRect.x = x;
            cgRect.y = y;
            cgRect.width = w;
            cgRect.height = h;
            core_f.x = x;
            core_f.y = y;
            core_h.x = (x + w);
            core_h.y = y;
            core_g.x = (x + w);
            core_g.y = (y + h);
            core_e.x = x;
            core_e.y = (y + h);

            cgRect.setLeftUpPoint(core_f);
            cgRect.setRightUpPoint(core_h);
            cgRect.setRightDownPoint(core_g);
            cgRect.setLeftDownPoint(core_e);
            core_j.setDetectPoints(cgRect);
            // The raw MRZ JSON is set only when the detect core is 2.
            if (config.getDetectCore() == 2) {
                core_j.setResult(mrzResult);
            }
        } else {
            // Recognition gave nothing usable, so the frame is neither corrected nor validated;
            // the rectangle is built from the detect box alone.
            w = core_d.getDetectBoxWidth() * 125.0 / 114.0;
            h = w * 88.0 / 125.0;
            double oh = (h / 88.0);
            double ow = (w / 125.0);
            double testx = 5.5;
            double testy = 70.1;
            x = core_d.getDetectBoxX() - (ow * testx);
            y = core_d.getDetectBoxY() - (oh * testy);
            cgRect.x = x;
            cgRect.y = y;
            cgRect.width = w;
            cgRect.height = h;
            core_f.x = x;
            core_f.y = y;
            core_h.x = (x + w);
            core_h.y = y;
            core_g.x = (x + w);
            core_g.y = (y + h);
            core_e.x = x;
            core_e.y = (y + h);
            cgRect.setLeftUpPoint(core_f);
            cgRect.setRightUpPoint(core_h);
            cgRect.setRightDownPoint(core_g);
            cgRect.setLeftDownPoint(core_e);
            core_j.setDetectPoints(cgRect);
            core_j.setResultCode(5);
        }
        return core_j;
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
     * crop to core_j as its crop bitmap.
     */
    public final String recognizeMrz(Mat frame) throws CGException {
        Rect roi = null;
        Mat cropped = null;
        try {
            roi = core_a(frame);
            cropped = new Mat(frame, roi);
            // core_k is rebuilt only when it is missing, recycled or a different size from the
            // crop; a live old bitmap is recycled first.
            if (core_k == null || (core_k != null && core_k.isRecycled())
                    || cropped.width() != core_k.getWidth() || cropped.height() != core_k.getHeight()) {
                if (core_k != null && !core_k.isRecycled()) core_k.recycle();
                core_k = Bitmap.createBitmap(cropped.width(), cropped.height(), Bitmap.Config.ARGB_8888);
            }
            Utils.matToBitmap(cropped, core_k);
            core_j.setCropBitmap(core_k);
            return CGICoreMobile.MRZRecognizer_PassportMRZRecognize(cropped.getNativeObjAddr());
        } catch (CvException e) {
            CGLogger.e(TAG, "cropped: " + cropped);
            CGLogger.e(TAG, "cropBitmap: " + (core_k != null ? core_k.getWidth() + " " + core_k.getHeight() : null));
            CGLogger.e(TAG, "points: " + core_f);
            CGLogger.e(TAG, "points: " + core_h);
            CGLogger.e(TAG, "points: " + core_e);
            CGLogger.e(TAG, "points: " + core_g);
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
