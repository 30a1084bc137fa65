/*
 * Exposes one shared entry point that forwards every call to DetectFlow. The constructor registers
 * module version info with CGLogger. Callers load a config string, can optionally set orientation
 * drawables, then start detection with an activity and a callback.
 */
package com.miterio.cgimagerecognitionsdk.sdk;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.miterio.loggercore.CGLogger;

import view_a.view_a.view_a.view_b.DetectFlow;

/**
 * Interface to the SDK.
 *
 */
public class CGImageRecognitionSDK {
    /**
     * Holder idiom: INSTANCE is built when getInstance first touches this class, so the JVM's
     * class initialisation makes its creation thread-safe without locking.
     */
    private static class InstanceHolder {
        static CGImageRecognitionSDK INSTANCE = new CGImageRecognitionSDK();
    }

    public static CGImageRecognitionSDK getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public CGImageRecognitionSDK() {
        String sdkVersion = "2.1.210205.43";
        int sdkVersionCode = 43;
        CGLogger.setModuleVersionInfo("FastID_View", sdkVersion, sdkVersionCode);
    }

    public void readConfig(String config){
        DetectFlow.loadConfig(config);
    }

    /**
     * Save the Drawable you designed to the SDK.
     * @param drawable  User-designed Drawable
     */
    @Deprecated
    public void setScreenOrientationImage(Drawable drawable) {
        DetectFlow.showDrawable(drawable);
    }

    /**
     * Save the Drawable you designed to the SDK, used for the 180 degree orientation.
     * @param drawable  User-designed Drawable
     */
    @Deprecated
    public void setScreenOrientation180Image(Drawable drawable) {
        DetectFlow.showResultDrawable(drawable);
    }

    public void startDetect(Activity activity, DetectCallBack callBack) {
        DetectFlow.startDetect(activity, callBack);
    }
}
