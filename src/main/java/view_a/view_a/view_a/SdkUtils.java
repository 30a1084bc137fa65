/*
 * Small helpers the SDK's flow and screens share: the SDK's screens register themselves so that an
 * error can close them all, errors are logged and reported through the run's DetectCallBack, and
 * resources are found by type and name, colours parsed from their hex text.
 */
package view_a.view_a.view_a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import com.miterio.loggercore.CGLogger;

import java.util.ArrayList;

import view_a.view_a.view_a.view_c.ConfigHelper;

public class SdkUtils {

    /**
     * The SDK's open screens, finished together by showError.
     */
    private static final ArrayList<Activity> activities = new ArrayList<>();

    public static void registerActivity(Activity activity) {
        activities.add(activity);
    }

    /**
     * Reports the error and closes every registered screen; the activity passed in is closed only
     * when it registered itself, so a caller's own activity stays open.
     */
    public static void showError(Activity activity, int code, String msg) {
        for (Activity registered : activities) {
            registered.finish();
        }
        activities.clear();
        showError(code, msg);
    }

    /**
     * Logs the error and hands it to the run's callback, when a run has stored one.
     */
    public static void showError(int code, String msg) {
        CGLogger.e("CGLog", "Error " + code + ": " + msg);
        if (ConfigHelper.detectCallBack != null) {
            ConfigHelper.detectCallBack.error(code, msg);
        }
    }

    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
