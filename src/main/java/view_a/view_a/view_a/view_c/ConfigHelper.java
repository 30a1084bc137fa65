/*
 * Holds process-wide static state for the recognition SDK: a shared SDKConfig, a detect callback
 * and an optional rotate-hint drawable. mergePageConfig builds a per-page config by copying the
 * shared SDKConfig and overlaying each value a PageConfig returns from its getters. Each value is
 * passed by reflection to the SDKConfig setter of the same name.
 */
package view_a.view_a.view_a.view_c;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.loggercore.CGLogger;

import java.lang.reflect.Method;

import view_a.view_a.view_a.SdkUtils;

public class ConfigHelper {
    public static DetectCallBack detectCallBack;
    public static SDKConfig sdkConfig;
    public static Drawable rotateDrawable;

    /**
     * Returns the drawable set through setRotateDrawable when there is one; otherwise it looks up
     * the "rotate_smartphone_90" drawable resource again on every call, since the result is never
     * stored.
     */
    public static Drawable getRotateDrawable(Activity activity){
        if(rotateDrawable==null)
            return activity.getDrawable(SdkUtils.getResourceId(activity,"drawable","rotate_smartphone_90"));
        else return rotateDrawable;
    }

    public static void updateDrawable(Drawable drawable){
    }

    public static void setRotateDrawable(Drawable drawable){
        rotateDrawable=drawable;
    }


    /**
     * Update config from page.
     *
     * @param pageConfig config from page
     */
    public static SDKConfig mergePageConfig(PageConfig pageConfig) {
        // Works on a copy, so the shared sdkConfig stays unchanged whatever the page sets.
        SDKConfig newSdkConfig = new SDKConfig(sdkConfig);
        for (Method method : pageConfig.getClass().getDeclaredMethods()) {
            try {
                // Only getters are merged; any getter whose name contains "Index" is skipped.
                if (!method.getName().startsWith("get") || method.getName().contains("Index")) continue;

                if (method.invoke(pageConfig) instanceof Integer) {
                    // An Integer value of -999 is skipped, so the value copied from the base
                    // config stays.
                    if ((Integer) (method.invoke(pageConfig)) == -999) continue;

                    // The setter is looked up with the getter's exact return type as its
                    // parameter, so getX returning int needs setX(int); a setX(Integer) would not
                    // match and the lookup throws.
                    SDKConfig.class.getMethod(method.getName().replace("get", "set"), method.getReturnType())
                            .invoke(newSdkConfig, method.invoke(pageConfig));
                } else {
                    // Null values are skipped, leaving the base value in place.
                    if (method.invoke(pageConfig) == null) continue;

                    SDKConfig.class.getMethod(method.getName().replace("get", "set"), method.getReturnType())
                            .invoke(newSdkConfig, method.invoke(pageConfig));
                }
            } catch (Exception e) {
                // A failure drops only this one property; the loop goes on and the partly merged
                // copy is still returned.
                CGLogger.e("Update sdk from page fail: " + e.getMessage());
            }
        }
        return newSdkConfig;
    }
}
