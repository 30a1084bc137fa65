/*
 * Drives a multi-page document detection run through static state shared by every caller, so only
 * one run is tracked at a time. loadConfig parses the base config, then startDetect(activity,
 * callBack) checks it and the license, starts the recognition core and calls nextPage. nextPage
 * picks the current page's config, pushes it into the core, and either opens DetectActivity or,
 * after the last page, hands the collected images to the callback and releases the core. addImage
 * stores each captured image and advances to the next page, while the other start and show methods
 * choose an activity from the detect type and launch it with the page config as JSON.
 */
package view_a.view_a.view_a.view_b;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.control.license.LicenseManager;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.exception.CGLicenseException;
import com.miterio.cgimagerecognitioncore.model.CGCoreConfig;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;
import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.LandscapeDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.PortraitDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectResultActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectSecondaryCertificateResultActivity;
import com.miterio.loggercore.CGLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_c.ConfigHelper;
import view_a.view_a.view_a.view_d.view_e.CaptureHolder;

public class DetectFlow {


    /**
     * Null before startDetect has run and again after release.
     */
    public static CGImageRecognitionCore getRecognitionCore() {
        return recognitionCore;
    }

    public static CGImageRecognitionCore recognitionCore;

    /**
     * Per-page config chosen by updatePageConfig; it stays null until the first nextPage, yet
     * launch, showResult, editPage and startDetect(activity, sdkType) all read it.
     */
    public static SDKConfig detectConfig;

    /**
     * Zero-based; reset to 0 by startDetect, raised by addImage, and matched against PageConfig
     * indexes and getDetectPageSize.
     */
    public static int pageIndex;

    /**
     * Collects images across pages; emptied when a run starts and when the last page hands its
     * results to the callback.
     */
    public static ArrayList<CGImage> images = new ArrayList<>();

    /**
     * Whenever host.getMode() returns 1, DetectActivity or DetectResultActivity is used in place of
     * a preview activity.
     */
    public static CaptureHolder host;

    public static DetectCallBack callBack;

    /**
     * Null fields are kept and HTML escaping is off, so characters such as < and = pass through
     * the "config" extra literally.
     */
    public static Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public static void cancelDetect(Activity activity) {
        SdkUtils.showError(activity, 25028, "User cancel detect");
    }

    /**
     * Choice depends on the detect type and sdkType; for any type but 101, an sdkType other than 1
     * or 2 returns without launching. Example: type 5, sdkType 2, getMode() 0 gives
     * PortraitDetectPreviewActivity, while type 3 with the same inputs gives
     * LandscapeDetectPreviewActivity.
     */
    public static void startDetect(Activity activity, int sdkType) {
        Class dectectClass;
        switch (detectConfig.getDetectType()) {
            case 5:
                if (sdkType == 1) {
                    dectectClass = DetectActivity.class;
                }
                else if (sdkType == 2) {
                    if  (host.getMode() != 1) {
                        dectectClass = PortraitDetectPreviewActivity.class;
                    }
                    else {
                        dectectClass = DetectActivity.class;
                    }

                }
                else {
                    return;
                }
                break;
            // Type 101 always uses DetectActivity, whatever sdkType is.
            case 101:
                dectectClass = DetectActivity.class;
                break;
            default:
                if (sdkType == 2) {
                    if  (host.getMode() != 1) {
                        dectectClass = LandscapeDetectPreviewActivity.class;
                    }
                    else {
                        dectectClass = DetectActivity.class;
                    }
                }
                else if (sdkType == 1) {
                    dectectClass = DetectActivity.class;
                }
                else {
                    return;
                }
                break;
        }
        launch(activity, dectectClass);
    }

    public static void startDetect(Activity activity, DetectCallBack callBack) {
        // Both early failures are reported through SdkUtils.showError rather than the callback, since
        // the callback may be the missing piece.
        if (callBack == null) {
            SdkUtils.showError(25005, "DetectCallBack can't be null");
            return;
        }

        if (ConfigHelper.sdkConfig == null) {
            SdkUtils.showError(25001, "Config is null, please read config first");
            return;
        }

        DetectFlow.callBack = callBack;
        ConfigHelper.detectCallBack = callBack;

        CGLogger.i("CGLog", "SDK Config: " + ConfigHelper.sdkConfig.toString());
        recognitionCore = CGImageRecognitionCore.getInstance();


        // Reset before nextPage so updatePageConfig looks for page 0.
        pageIndex = 0;
        images.clear();
        host = new CaptureHolder();

        // A license with no edge-detect section gives 25130, one that does not permit the
        // configured core and type gives 25132; these and init failures go to callBack.error and
        // stop before any page opens.
        try {
            LicenseManager licenseManager = new LicenseManager(activity);
            AllowLicense license = licenseManager.getAllowLicense();

            if (license.getEdgeDetect() == null) {
                throw new CGLicenseException(25130, "The license is missing some info.");
            }

            if (! license.getEdgeDetect().isAllow(ConfigHelper.sdkConfig.getDetectCore(),
                    ConfigHelper.sdkConfig.getDetectType())) {
                throw new CGLicenseException(25132, "This license is not permit for detect core["
                        + ConfigHelper.sdkConfig.getDetectCore() + "] detect type["
                        + ConfigHelper.sdkConfig.getDetectType() + "]");
            }

            recognitionCore.init(activity);
        } catch (CGException e) {
            callBack.error(e.getErrorCode(), e.getMessage());
            return;
        }



        // Errors from the first page go to the activity overload of SdkUtils.showError, not to
        // callBack.error as above.
        try {
            nextPage(activity);
        } catch (CGException e) {
            SdkUtils.showError(activity, e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Closes the calling activity so the new screen takes its place; the current detectConfig
     * travels as the "config" extra.
     */
    public static void launch(Activity activity, Class<?> clazz) {
        Intent intentPage = new Intent();
        intentPage.setClass(activity, clazz);
        intentPage.putExtra("config", gson.toJson(detectConfig));
        activity.startActivity(intentPage);
        activity.finish();
    }

    /**
     * Called when the user finishes the preview screen: the capture held by host goes on to
     * addImage like any other page's image.
     */
    public static void finishPreview(Activity activity) {
        addImage(host.getImage(), activity);
    }

    public static void showDrawable(Drawable d) {
        ConfigHelper.setRotateDrawable(d);
    }

    /**
     * The image gets the index from before the increment, so the first capture is 0; the capture
     * activity closes and nextPage then opens the next page or delivers the results.
     */
    public static void addImage(CGImage image, Activity activity) {
        image.setIndex(pageIndex);
        images.add(image);
        activity.finish();
        pageIndex++;
        try {
            nextPage(activity);
        } catch (CGException e) {
            SdkUtils.showError(e.getErrorCode(), e.getMessage());
        }
    }

    /**
     * Must run before startDetect(activity, callBack), which otherwise stops with 25001; Gson
     * throws on malformed JSON.
     */
    public static void loadConfig(String config) {
        ConfigHelper.sdkConfig = gson.fromJson(config, SDKConfig.class);
    }

    public static void release() {
        CGLogger.i("Release view sdk");
        // The null check and reset let release be called more than once.
        if (recognitionCore != null) {
            recognitionCore.release();
            recognitionCore = null;
        }

    }

    /**
     * Types 1 to 4, 6, 7 and 9 show the landscape preview and type 5 the portrait one, each
     * falling back to DetectResultActivity when getMode() is 1; type 101 has its own result
     * activity.
     */
    public static void showResult(Activity activity) {
        Class cls;
        switch (detectConfig.getDetectType()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 6:
            case 7:
            case 9:
                if  (host.getMode() != 1) {
                    cls = LandscapeDetectPreviewActivity.class;
                }
                else {
                    cls = DetectResultActivity.class;
                }
                break;
            case 5:
                if  (host.getMode() != 1) {
                    cls = PortraitDetectPreviewActivity.class;
                }
                else {
                    cls = DetectResultActivity.class;
                }
                break;
            case 101:
                cls = DetectSecondaryCertificateResultActivity.class;
                break;
            default:
                cls = DetectResultActivity.class;
                break;
        }
        launch(activity, cls);
    }

    public static void showResultDrawable(Drawable d) {
        ConfigHelper.updateDrawable(d);
    }

    public static void updatePageConfig() {
        // The first page whose getIndex equals pageIndex wins and is turned into a config by
        // ConfigHelper.mergePageConfig; with no match the whole base config is used, e.g. pages indexed 0 and 2
        // give page 1 the base config.
        ArrayList<PageConfig> pages = ConfigHelper.sdkConfig.getPages();
        if (pages != null) {
            for (PageConfig page: pages) {
                if (pageIndex == page.getIndex()) {
                    detectConfig = ConfigHelper.mergePageConfig(page);
                    CGLogger.i("Detect Strategy Config: " + detectConfig);
                    return;
                }
            }
        }
        detectConfig = ConfigHelper.sdkConfig;
        CGLogger.i("Detect Strategy Config: " + detectConfig);
    }

    public static void editPage(Activity activity) {
        // Checked before launching, so type 101 never opens the edit screen.
        if (detectConfig.getDetectType() == 101) {
            throw new UnsupportedOperationException("Secondary certificate does not have edit page.");
        }
        launch(activity, DetectResultActivity.class);
    }

    public static void nextPage(Activity activity) throws CGException {
        CGLogger.i("Detect page: " + pageIndex);

        // Has to come first, because the core settings below are read from the detectConfig it
        // sets.
        updatePageConfig();

        //Configure detection core for this page
        CGCoreConfig coreConfig = new CGCoreConfig();
        coreConfig.setDetectCore(detectConfig.getDetectCore());
        coreConfig.setDetectType(detectConfig.getDetectType());
        coreConfig.setMode(detectConfig.getMode());
        coreConfig.setAutoDetectThreshold(detectConfig.getAutoDetectThreshold());
        coreConfig.setAutoDetectTwinklingThreshold(detectConfig.getAutoDetectTwinklingThreshold());
        coreConfig.setEnableQualityCheck(detectConfig.isEnableQualityCheck());

        recognitionCore.readConfig(coreConfig);


        // Unlike launch, the current activity is not closed here. Example: with a page size of 2,
        // pages 0 and 1 each open DetectActivity, and the addImage that raises pageIndex to 2
        // delivers the results.
        if (pageIndex < ConfigHelper.sdkConfig.getDetectPageSize()) {
            Intent intentPage = new Intent();
            intentPage.setClass(activity, DetectActivity.class);
            intentPage.putExtra("config", gson.toJson(detectConfig));
            activity.startActivity(intentPage);
        }
        else {
            // The list is copied and then cleared so a later run starts empty; the core is
            // released before the callback receives the images in capture order.
            CGImage[] copiedImages = new CGImage[images.size()];
            images.toArray(copiedImages);
            images.clear();
            release();
            callBack.detectResult(copiedImages);
        }
    }
}
