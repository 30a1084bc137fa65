/*
 * Singleton front end over native card and MRZ recognition. init loads the native library,
 * features and models and builds three recognizers. readConfig stores the detection settings and
 * looks for the blurry model. search turns a Bitmap or Mat into a CGImage through the recognizer
 * picked by detect type, and keystoneCorrection straightens the detected region and runs quality
 * checks. The released flag gates every public call, so init must come first and release undoes
 * it. Native quality checks serialize on lock, while the available flag keeps searches from
 * overlapping.
 */
package com.miterio.cgimagerecognitioncore.sdk;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;
import com.miterio.loggercore.controller.BaseLogController;
import com.miterio.loggercore.controller.BasicLogController;
import com.miterio.loggercore.formatter.BasicFormatter;
import com.miterio.loggercore.printer.AndroidLogCatPrinter;

import core_a.core_a.core_a.core_b.ModelAssetCopier;
import core_a.core_a.core_a.core_b.core_b.CardRecognizer;
import core_a.core_a.core_a.core_b.core_b.BorderDetector;
import core_a.core_a.core_a.core_b.core_b.MrzDetector;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class CGImageRecognitionCore {

    public static final String TAG = "CGImageRecognitionCore";

    /**
     * Holder idiom: the JVM builds INSTANCE when Holder is first touched, on the first getInstance
     * call, and class initialization makes that thread-safe.
     */
    public static class Holder {
        public static final CGImageRecognitionCore INSTANCE = new CGImageRecognitionCore();
    }

    public static CGImageRecognitionCore getInstance() {
        return CGImageRecognitionCore.Holder.INSTANCE;
    }

    /**
     * Weak so the core does not keep the Activity alive; init reads the app data directory through
     * get() into dataDir, which detectFullScreen, verifyCard and checkBlurryModel use.
     */
    public WeakReference<Activity> activityRef;
    public String dataDir;
    public CGCoreConfig config;
    /**
     * Scratch Mat: workMat receives the detect bitmap in keystoneCorrection, where native calls
     * then read and change it. It is created once, at the first image's size, reused, and freed in
     * release. search converts each bitmap into a Mat of its own instead.
     */
    public Mat workMat;
    /**
     * Last failure code set by this class; nothing here resets it to -1 after a later success.
     */
    public int errorCode = -1;

    /**
     * passportRecognizer serves detect type 3, residentRecognizer type 9, and cardRecognizer every
     * other type. Each is built in init with the licence flag and disposed through its own release
     * in release.
     */
    public CardRecognizer cardRecognizer;
    public MrzDetector passportRecognizer;
    public BorderDetector residentRecognizer;

    /**
     * Starts true, so every guarded call fails with 25013 until init clears it.
     */
    public boolean released = true;
    /**
     * detectBlur and verifyCard throw 25016 while this is false.
     */
    public boolean blurryModelLoaded = false;


    /**
     * Guards release and the native quality checks, so models are not freed during a check.
     */
    public final Object lock = new Object();

    // false while a search is running
    public boolean available = true;

    /**
     * Disables the default logger controller and adds a Logcat controller tagged CGLog at level 4
     * before any init.
     */
    public CGImageRecognitionCore() {
        CGLogger.getDefaultController().setLoggable(false);
        BaseLogController controller = new BasicLogController(new BasicFormatter(new AndroidLogCatPrinter()));
        controller.setTag("CGLog");
        controller.setLogLevel(4);
        CGLogger.setModuleVersionInfo("FastID_Core", "2.1.210205.43", 43);
        CGLogger.addController("log", controller, true);
    }


    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Records 25013 as well as throwing, so getErrorCode reflects the failure.
     */
    public final void checkNotReleased() throws CGException {
        if (released) {
            errorCode = 25013;
            throw new CGException(25013, "SDK was released");
        }
    }

    /**
     * Order matters: the native library is loaded before any CGICoreMobile call. ModelAssetCopier runs on
     * the data directory and the assets before CardVerification_LoadModel reads that same
     * directory. released is cleared only after every load succeeds, so an exception partway
     * through leaves the SDK reported as released.
     */
    public void init(Activity activity) throws CGException {
        LicenseManager licenseManager = new LicenseManager(activity);
        activityRef = new WeakReference<>(activity);
        dataDir = activity.getApplicationInfo().dataDir;
        System.loadLibrary("CGICoreMobile");
        AssetManager assetManager = activity.getAssets();
        new ModelAssetCopier(activityRef.get().getApplicationInfo().dataDir).copyModels(assetManager);


        CGICoreMobile.MRZRecognizer_LoadPassportMRZFeature(assetManager);
        CGICoreMobile.MRZRecognizer_LoadResidentCertificateMRZFeature(assetManager);
        CGICoreMobile.CardVerification_LoadModel(activityRef.get().getApplicationInfo().dataDir + File.separator);
        cardRecognizer = new CardRecognizer(licenseManager.getAllowLicense());
        passportRecognizer = new MrzDetector(licenseManager.getAllowLicense());
        residentRecognizer = new BorderDetector(licenseManager.getAllowLicense());
        // Resets the flags so a later init after release starts fresh; readConfig must still
        // follow before any search.
        released = false;
        blurryModelLoaded = false;
        available = true;
    }


    /**
     * All six keys are required: a missing key or wrong type raises JSONException, which is
     * rethrown as 25001 and leaves the stored config as it was. On success the object overload
     * stores it and loads the blurry model.
     */
    public void readConfig(String configJson) throws CGException {
        checkNotReleased();
        JSONObject feedObj;
        CGCoreConfig config;
        try {
            feedObj = new JSONObject(configJson);
            config = new CGCoreConfig();
            config.setDetectCore(feedObj.getInt("DetectCore"));
            config.setDetectType(feedObj.getInt("DetectType"));
            config.setMode(feedObj.getInt("Mode"));
            config.setAutoDetectThreshold(feedObj.getInt("AutoDetectThreshold"));
            config.setAutoDetectTwinklingThreshold(feedObj.getInt("AutoDetectTwinklingThreshold"));
            config.setEnableQualityCheck(feedObj.getBoolean("EnableQualityCheck"));
        } catch (JSONException e) {
            throw new CGException(25001, "parse config fail: " + e.getMessage());
        }
        this.readConfig(config);
    }

    /**
     * Both overloads end here, so loadBlurryModel runs for the new detect type and mode.
     */
    public void readConfig(CGCoreConfig config) throws CGException {
        checkNotReleased();
        this.config = config;
        loadBlurryModel();

    }

    /**
     * A second call only logs. Holding lock makes release wait for any running quality check
     * before models, Mats and recognizers are freed, and the nulled references make later calls
     * fail with 25013.
     */
    public void release() {
        synchronized (lock) {
            String msg;
            if (!released) {
                CGICoreMobile.MRZRecognizer_ReleasePassportMRZFeature();
                CGICoreMobile.MRZRecognizer_ReleaseResidentCertificateMRZFeature();
                CGICoreMobile.CardVerification_ReleaseModel();
                released = true;
                blurryModelLoaded = false;
                if (workMat != null) {
                    workMat.release();
                    workMat = null;
                }
                if (cardRecognizer != null) {
                    cardRecognizer.release();
                    cardRecognizer = null;
                }
                if (passportRecognizer != null) {
                    passportRecognizer.release();
                    passportRecognizer = null;
                }
                if (residentRecognizer != null) {
                    residentRecognizer.release();
                    residentRecognizer = null;
                }

                config = null;
                activityRef = null;
                msg = "Release core sdk";
            } else {
                msg = "SDK was released";
            }
            CGLogger.i(msg);
        }
    }


    /**
     * Checks released and null, then converts the bitmap into a Mat of this call's own, so an
     * overlapping call can't overwrite it, delegates to search(Mat) and frees it.
     */
    public CGImage search(Bitmap frame) throws CGException {
        checkNotReleased();
        if (frame == null) {
            errorCode = 25005;
            throw new CGException(25005, "input frame is null");
        }
        Mat frameMat = new Mat(frame.getHeight(), frame.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(frame, frameMat);
        try {
            return search(frameMat);
        } finally {
            frameMat.release();
        }
    }

    /**
     * Same conversion as search(Bitmap); the box itself is null-checked only in the Mat overload.
     */
    public CGImage search(DetectBox detectBox, Bitmap frame) throws CGException {
        checkNotReleased();
        if (frame == null) {
            errorCode = 25005;
            throw new CGException(25005, "input frame is null");
        }
        Mat frameMat = new Mat(frame.getHeight(), frame.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(frame, frameMat);
        try {
            return search(detectBox, frameMat);
        } finally {
            frameMat.release();
        }
    }

    public CGImage search(Mat frame) throws CGException {
        checkNotReleased();
        // Test-and-set of available under this object's monitor lets one search run at a time. An
        // overlapping call gets null and errorCode 25032 instead of blocking. Each exit, a
        // recognizer's exception included, sets available back to true so later searches are not
        // locked out.
        synchronized (this) {
            if (available) {
                available = false;
            } else {
                errorCode = 25032;
                return null;
            }
        }
        if (frame == null) {
            errorCode = 25005;
            available = true;
            throw new CGException(25005, "input frame is null");
        }
        if (config == null) {
            errorCode = 25005;
            available = true;
            throw new CGException(25005, "config is null");
        }
        CGLogger.d(TAG, "config: " + config.getDetectType());
        // MRZ types (3 and 9) need a detect box
        if (config.getDetectType() == 3 ||
                config.getDetectType() == 9) {
            available = true;
            throw new CGException(25005,
                    "\u6b64API\u4e0d\u652f\u63f4MRZ");
        }
        try {
            return cardRecognizer.searchWholeFrame(frame, config);
        } finally {
            available = true;
        }
    }

    /**
     * Same busy gate and null checks as search(Mat), plus a non-null box, then dispatch on detect
     * type.
     */
    public CGImage search(DetectBox box, Mat frame) throws CGException {
        checkNotReleased();
        synchronized (this) {
            if (available) {
                available = false;
            } else {
                errorCode = 25032;
                return null;
            }
        }
        if (frame == null) {
            errorCode = 25005;
            available = true;
            throw new CGException(25005, "input frame is null");
        }
        if (config == null) {
            errorCode = 25005;
            available = true;
            throw new CGException(25005, "config is null");
        }
        if (box == null) {
            errorCode = 25005;
            available = true;
            throw new CGException(25005, "input detect box is null");
        }
        CGLogger.d(TAG, "config: " + config.getDetectType());
        CGImage image;
        // 3 goes to passportRecognizer, 9 to residentRecognizer, and any other value, unknown ones
        // included, to cardRecognizer.
        try {
            if (config.getDetectType() == 3) {
                image = passportRecognizer.search(box, frame, config);
            } else if (config.getDetectType() == 9) {
                image = residentRecognizer.search(box, frame, config);
            } else {
                image = cardRecognizer.search(box, frame, config);
            }
        } finally {
            available = true;
        }
        return image;
    }

    /**
     * Straightens the detect bitmap using the four detect points and runs the quality checks on
     * the result. The corrected bitmap replaces the detect bitmap on the same CGImage whether or
     * not the checks pass. Result code 1 is set only when every applicable check passes; the first
     * failing check leaves its own code and stops the chain.
     */
    public CGImage keystoneCorrection(CGImage image) throws CGException {
        checkNotReleased();
        if (image == null) {
            errorCode = 25005;
            throw new CGException(25005, "input CGImage is null");
        }
        int detectType = image.getDetectType();
        Bitmap detectBitmap = image.getDetectBitmap();

        if (detectBitmap == null) {
            errorCode = 25005;
            throw new CGException(25005, "CGImage detect bitmap is null");
        }
        if (workMat == null) {
            workMat = new Mat(detectBitmap.getHeight(), detectBitmap.getWidth(), CvType.CV_8UC3);
        }
        Utils.bitmapToMat(detectBitmap, workMat);

        CGRect detectRect = image.getDetectPoints();
        if (detectRect == null) {
            errorCode = 25005;
            throw new CGException(25005, "CGImage detect points is null");
        }

        // Must run before the checks, because they all read workMat and so see the corrected
        // image, not the raw bitmap.
        correctKeystone(detectRect, detectType);
        // Example: detect type 1 with quality check on and no reflection; failing verification
        // sets code 6, and blur, shadow and full-screen never run. Each check returns true when
        // its type does not apply, so detect type 7 goes straight to code 1.
        if (config.isEnableQualityCheck()) {
            // order check reflective -> verify -> blur -> shadow -> fullscreen
            if (detectReflectiveLight(image)) {
                if (verifyCard(image)) {
                    if (detectBlur(image)) {
                        if (detectShadow(image)) {
                            if (detectFullScreen(image)) {
                                image.setResultCode(1);
                            }
                        }
                    }
                }
            }
        } else {
            // With quality checks off, only card verification and the full-screen check decide the
            // result.
            if (verifyCard(image)) {
                if (detectFullScreen(image)) {
                    image.setResultCode(1);
                }
            }
        }
        // Sized from workMat after correction rather than from the original detect bitmap.
        Bitmap defaultBitmap = Bitmap.createBitmap(workMat.width(), workMat.height(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(workMat, defaultBitmap);
        image.setDetectBitmap(defaultBitmap);
        return image;
    }

    /**
     * Passes workMat's native address, the corners in the order left-up, right-up, right-down,
     * left-down (truncated to int), and the detect type. The corrected image is then read back
     * from workMat.
     */
    public final void correctKeystone(CGRect detectPoints, int detectType) {
        long objAddr = workMat.getNativeObjAddr();
        CGLogger.d("Before keystone correction: " + workMat.width() + "," + workMat.height());
        CGICoreMobile.CardFrame_KeystoneCorrection(objAddr,
                (int) detectPoints.getLeftUpPoint().x, (int) detectPoints.getLeftUpPoint().y,
                (int) detectPoints.getRightUpPoint().x, (int) detectPoints.getRightUpPoint().y,
                (int) detectPoints.getRightDownPoint().x, (int) detectPoints.getRightDownPoint().y,
                (int) detectPoints.getLeftDownPoint().x, (int) detectPoints.getLeftDownPoint().y, detectType);
        CGLogger.d("After keystone correction: " + workMat.width() + "," + workMat.height());
    }

    /**
     * Only detect types 1 and 2 are checked, with the app data directory path passed along; a
     * false native result sets code 7 and returns false.
     */
    public final boolean detectFullScreen(CGImage image) throws CGException {
        if (isFullScreenType(image.getDetectType())) {
            if (released) {
                errorCode = 25013;
                throw new CGException(errorCode, "SDK was released");
            }
            synchronized (lock) {
                checkNotReleased();
                boolean fullScreenResult = CGICoreMobile.FullScreenDetection_Detect(workMat.getNativeObjAddr(),
                        image.getDetectType(), image.getMode(), dataDir + File.separator);
                CGLogger.i("[FullDetect] type: " + image.getDetectType() + " mode: " + image.getMode() +
                        " detect result: " + fullScreenResult);
                if (!fullScreenResult) {
                    image.setResultCode(7);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A true native result is the failure here: a shadow sets code 10 and returns false. Only
     * types 1, 2, 4, 5 and 6 are checked.
     */
    public final boolean detectShadow(CGImage image) throws CGException {
        if (isShadowType(image.getDetectType())) {
            if (released) {
                errorCode = 25013;
                throw new CGException(errorCode, "SDK was released");
            }
            synchronized (lock) {
                checkNotReleased();
                boolean shadowResult = CGICoreMobile.ShadowDetector_Detect(workMat.getNativeObjAddr(), image.getDetectType(), image.getMode());
                CGLogger.i("Check type " + image.getDetectType() + " shadow: " + shadowResult);
                if (shadowResult) {
                    image.setResultCode(10);
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isFullScreenType(int detectType) {
        return (detectType == 1 ||
                detectType == 2);
    }

    public final boolean isShadowType(int detectType) {
        return (detectType == 1 ||
                detectType == 2 ||
                detectType == 4 ||
                detectType == 5 ||
                detectType == 6);
    }

    /**
     * As in detectShadow, true means failure, here code 8.
     */
    public final boolean detectReflectiveLight(CGImage image) throws CGException {
        if (isReflectiveLightType(image.getDetectType())) {
            if (released) {
                errorCode = 25013;
                throw new CGException(errorCode, "SDK was released");
            }
            synchronized (lock) {
                checkNotReleased();
                boolean reflectiveResult = CGICoreMobile.ReflectiveLightDetector_Detect(workMat.getNativeObjAddr(),
                        image.getDetectType(), image.getMode());
                CGLogger.i("Check type " + image.getDetectType() + " reflective light: " + reflectiveResult);
                if (reflectiveResult) {
                    image.setResultCode(8);
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean isReflectiveLightType(int detectType) {
        return (detectType == 1 ||
                detectType == 2 ||
                detectType == 4 ||
                detectType == 5 ||
                detectType == 6);
    }

    /**
     * Needs blurryModelLoaded, so for blurry types readConfig must first have found the model
     * file, or 25016 is thrown. A true native result means blurry and sets code 4.
     */
    public final boolean detectBlur(CGImage image) throws CGException {
        if (isBlurryType(image.getDetectType())) {
            CGLogger.i("Blurry model load: " + blurryModelLoaded);
            if (released) {
                errorCode = 25013;
                throw new CGException(errorCode, "SDK was released");
            }
            if (!blurryModelLoaded) {
                errorCode = 25016;
                throw new CGException(errorCode, "Blurry model not Load");
            }
            synchronized (lock) {
                checkNotReleased();
                boolean blurResult = CGICoreMobile.BlurryDetector_Detect(workMat.getNativeObjAddr(), image.getDetectType(),
                        image.getMode());
                CGLogger.i("Check type " + image.getDetectType() + " blur: " + blurResult);
                if (blurResult) {
                    image.setResultCode(4);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Covers the blurry types plus type 9 in mode 0, and also needs blurryModelLoaded. For type 9,
     * loadBlurryModel sets it true because 9 is not a blurry type. A false native result sets code
     * 6.
     */
    public final boolean verifyCard(CGImage image) throws CGException {
        if (isVerifyType(image.getDetectType(), image.getMode())) {
            if (released) {
                errorCode = 25013;
                throw new CGException(errorCode, "SDK was released");
            }
            if (!blurryModelLoaded) {
                errorCode = 25016;
                throw new CGException(errorCode, "Blurry model not Load");
            }
            synchronized (lock) {
                checkNotReleased();
                boolean verifyResult = CGICoreMobile.CardVerification_Verify(workMat.getNativeObjAddr(), image.getDetectType(),
                        image.getMode(), dataDir + File.separator);
                CGLogger.i("[Verify] type: " + image.getDetectType() + " mode: " + image.getMode() +
                        " verify result: " + verifyResult);
                if (!verifyResult) {
                    image.setResultCode(6);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Example: (9, 0) is verified, while (9, 1) and (3, 0) are not.
     */
    public final boolean isVerifyType(int detectType, int mode) {
        return (detectType == 1 ||
                detectType == 2 ||
                detectType == 4 ||
                detectType == 5 ||
                detectType == 6 ||
                (detectType == 9 && mode == 0));
    }

    /**
     * Types that are not blurry need no model and are marked loaded at once. Otherwise the
     * filename comes from the detect type, and for type 1 also from the mode: mode 1 picks the
     * back model and mode 0 the front one. checkBlurryModel then looks for that file.
     */
    public final void loadBlurryModel() throws CGException {
        final String filename;
        if (!isBlurryType(config.getDetectType())) {
            blurryModelLoaded = true;
            return;
        }
        CGLogger.d(TAG, "loadBlurryModel");
        switch (config.getDetectType()) {
            case 1:
                if (config.getMode() == 1) {
                    filename = "IDCardBackModel.xml";
                } else if (config.getMode() == 0) {
                    filename = "IDCardFrontModel.xml";
                } else {
                    filename = "";
                }
                break;

            case 2:
                filename = "HealthInsuranceCardModel.xml";
                break;
            case 9:
                filename = "ResidentCertificateModel.xml";
                break;
            case 4:
                filename = "DrivingLicenseModel.xml";
                break;
            case 5:
                filename = "MotorVehicleLicenseModel.xml";
                break;

            case 6:
                filename = "CarVehicleLicenseModel.xml";
                break;
            case 3:
            case 7:
            case 101:
                filename = "";
                break;

            default:
                throw new CGException(25001,
                        "Detect type: " + config.getDetectType() + " Blurry model not found");
        }
        checkBlurryModel(filename);
    }

    /**
     * Sets blurryModelLoaded only when an entry with exactly that name, compared case-sensitively,
     * sits directly in CardRecognize/BlurryDetectModels under the data directory, and clears it
     * when none matches.
     */
    public final void checkBlurryModel(String filename) {
        if (!isBlurryType(config.getDetectType())) {
            return;
        }
        boolean modelCompleted = false;
        String modelFilePath = dataDir +
                File.separator + "CardRecognize/BlurryDetectModels";
        File modelFolder = new File(modelFilePath);
        for (File file : modelFolder.listFiles()) {
            if (file.getName().equals(filename)) {
                modelCompleted = true;
            }
        }
        if (modelCompleted) {
            blurryModelLoaded = true;
            CGLogger.i("[Blurry]Load type " + config.getDetectType() + " model complete");
        } else {
            blurryModelLoaded = false;
            CGLogger.i("[Blurry]Load type " + config.getDetectType() + " model uncompleted");
        }
    }

    /**
     * Types 1, 2, 4, 5 and 6 decide whether loadBlurryModel looks for a file and whether
     * detectBlur runs.
     */
    public final boolean isBlurryType(int detectType) {
        return (detectType == 1 ||
                detectType == 2 ||
                detectType == 4 ||
                detectType == 5 ||
                detectType == 6);
    }

}
