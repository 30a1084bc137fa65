/*
 * Static logging front end. Each call is handed to every controller that was added enabled, and
 * each controller then applies its own loggable flag and level. A default Logcat controller,
 * tagged "CGLogger" and logging every level, is registered under the name "default" from the
 * start. The tag passed with a message names its source and is written into the text; the Logcat
 * tag is the controller's own.
 */
package com.miterio.loggercore;

import android.util.Log;

import com.miterio.loggercore.controller.BaseLogController;
import com.miterio.loggercore.controller.BasicLogController;
import com.miterio.loggercore.formatter.BasicFormatter;
import com.miterio.loggercore.printer.AndroidLogCatPrinter;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CGLogger {

    private static final BaseLogController defaultController =
            new BasicLogController(new BasicFormatter(new AndroidLogCatPrinter()));

    /**
     * Enabled controllers by name, in the order they were added. Guarded by CGLogger.class.
     */
    private static final Map<String, BaseLogController> controllers = new LinkedHashMap<>();

    static {
        controllers.put("default", defaultController);
    }

    private CGLogger() {
    }

    public static BaseLogController getDefaultController() {
        return defaultController;
    }

    /**
     * Registers the controller under name, replacing any controller already there. With enable
     * false the name is left without a controller, so nothing logs through it.
     */
    public static synchronized void addController(String name, BaseLogController controller,
                                                  boolean enable) {
        if (enable) {
            controllers.put(name, controller);
        } else {
            controllers.remove(name);
        }
    }

    /**
     * Logs the module's name, version and version code at INFO.
     */
    public static void setModuleVersionInfo(String name, String version, int code) {
        i("Module " + name + " version " + version + " (" + code + ")");
    }

    public static void d(String msg) {
        log(Log.DEBUG, null, msg);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, null, msg);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, null, msg);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        BaseLogController[] targets;
        // Copied under the lock so a controller added from another thread can't break the loop.
        synchronized (CGLogger.class) {
            targets = controllers.values().toArray(new BaseLogController[0]);
        }
        for (BaseLogController controller : targets) {
            controller.log(priority, tag, msg);
        }
    }
}
