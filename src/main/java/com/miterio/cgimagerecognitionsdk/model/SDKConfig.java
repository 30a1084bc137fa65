/*
 * The SDK's configuration of one detection run: every setting of the plugin's BravaRex.SDKConfig
 * (which it extends, so the fields and their JSON names stay in one place) plus the settings only
 * the SDK's screens read: the verify-failure dialog, the border twinkling and the loading timeouts.
 * Gson reads and writes it under the capitalised field names the config JSON uses. The copy
 * constructor copies every field of both classes, so a page config can be merged onto the copy
 * without touching the original.
 */
package com.miterio.cgimagerecognitionsdk.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SDKConfig extends BravaRex.SDKConfig {
    private int AlertMessagePassByFailCount = 2;
    private String AlertMessageVerifyBlurryFail = "影像過於模糊，請重新拍攝";
    private String AlertMessageVerifyReflectiveLightFail = "影像反光範圍過大，請重新拍攝";
    private String AlertMessageVerifyShadowFail = "影像有陰影，請重新拍攝";
    private String AlertMessageVerifyCardTypeFail = "這似乎不是正確的證件類型，請重新拍攝";
    private String AlertMessageBackgroundColor = "#ffffffff";
    private String AlertMessageButtonTextColor = "#ff0078d7";
    private String AlertMessageTextColor = "#ff000000";
    /**
     * Milliseconds between the two border colours while the detect box twinkles.
     */
    private int AutoDetectTwinklingFrequency = 500;
    private int AutoDetectTwinklingThreshold = 90;
    private String DetectBorderTwinklingColor = "#ffffffff";
    private String DetectGuideTimeoutHint = "請對齊偵測框";
    /**
     * Seconds the hint animation runs; 0 shows no animation and the timed hint at once.
     */
    private int DetectHintAnimatedTimeout = 0;
    /**
     * Seconds the take-picture spinner runs before the capture button shows.
     */
    private int PhotographLoadingTimeout = 1;
    private boolean SaveImage = false;

    public SDKConfig() {
    }

    public SDKConfig(SDKConfig other) {
        for (Class<?> c = SDKConfig.class; c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                try {
                    field.set(this, field.get(other));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    public int getAlertMessagePassByFailCount() {
        return AlertMessagePassByFailCount;
    }

    public String getAlertMessageVerifyBlurryFail() {
        return AlertMessageVerifyBlurryFail;
    }

    public String getAlertMessageVerifyReflectiveLightFail() {
        return AlertMessageVerifyReflectiveLightFail;
    }

    public String getAlertMessageVerifyShadowFail() {
        return AlertMessageVerifyShadowFail;
    }

    public String getAlertMessageVerifyCardTypeFail() {
        return AlertMessageVerifyCardTypeFail;
    }

    public String getAlertMessageBackgroundColor() {
        return AlertMessageBackgroundColor;
    }

    public String getAlertMessageButtonTextColor() {
        return AlertMessageButtonTextColor;
    }

    public String getAlertMessageTextColor() {
        return AlertMessageTextColor;
    }

    public int getAutoDetectTwinklingFrequency() {
        return AutoDetectTwinklingFrequency;
    }

    public int getAutoDetectTwinklingThreshold() {
        return AutoDetectTwinklingThreshold;
    }

    public String getDetectBorderTwinklingColor() {
        return DetectBorderTwinklingColor;
    }

    public String getDetectGuideTimeoutHint() {
        return DetectGuideTimeoutHint;
    }

    public int getDetectHintAnimatedTimeout() {
        return DetectHintAnimatedTimeout;
    }

    public int getPhotographLoadingTimeout() {
        return PhotographLoadingTimeout;
    }

    public boolean isSaveImage() {
        return SaveImage;
    }
}
