/*
 * Stand-in for the maker's native recognition library (libCGICoreMobile), which can't be had.
 * Only the members the SDK calls are here. Work in progress: the bodies follow.
 */
package com.miterio.externals;

import android.content.res.AssetManager;

public class CGICoreMobile {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    public static void MRZRecognizer_LoadPassportMRZFeature(AssetManager assetManager) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void MRZRecognizer_LoadResidentCertificateMRZFeature(AssetManager assetManager) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void MRZRecognizer_ReleasePassportMRZFeature() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void MRZRecognizer_ReleaseResidentCertificateMRZFeature() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String MRZRecognizer_PassportMRZRecognize(long matAddr) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean MRZRecognizer_PassportMRZServerValidation(long matAddr) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String MRZRecognizer_ResidentCertificateMRZRecognize(long matAddr) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void CardVerification_LoadModel(String modelDir) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void CardVerification_ReleaseModel() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean CardVerification_Verify(long matAddr, int detectType, int mode, String modelDir) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int[] CardFrame_SearchLine(long matAddr, int detectType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void CardFrame_KeystoneCorrection(long matAddr, int x0, int y0, int x1, int y1,
                                                    int x2, int y2, int x3, int y3, int detectType) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean BlurryDetector_Detect(long matAddr, int detectType, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ShadowDetector_Detect(long matAddr, int detectType, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean ReflectiveLightDetector_Detect(long matAddr, int detectType, int mode) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean FullScreenDetection_Detect(long matAddr, int detectType, int mode, String modelDir) {
        throw new UnsupportedOperationException("not written yet");
    }
}
