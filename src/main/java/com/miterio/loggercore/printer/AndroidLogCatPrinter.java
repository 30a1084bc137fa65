/*
 * Writes a log line to Logcat through android.util.Log at the given Android priority (2 VERBOSE
 * to 6 ERROR).
 */
package com.miterio.loggercore.printer;

import android.util.Log;

public class AndroidLogCatPrinter {

    public void print(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
