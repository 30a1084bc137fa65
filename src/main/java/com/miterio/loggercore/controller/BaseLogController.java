/*
 * Base of the log controllers: holds the Logcat tag, the lowest Android priority that is logged
 * (2 VERBOSE to 6 ERROR, so 4 means INFO and above) and an on/off flag. log drops a message that
 * fails either check and passes the rest to the subclass's write.
 */
package com.miterio.loggercore.controller;

import android.util.Log;

public abstract class BaseLogController {

    // volatile because the flags are set on one thread and read by logging threads
    private volatile String tag = "CGLogger";
    private volatile int logLevel = Log.VERBOSE;
    private volatile boolean loggable = true;

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setLoggable(boolean loggable) {
        this.loggable = loggable;
    }

    /**
     * source is the tag the caller passed with the message, or null when it passed none.
     */
    public void log(int priority, String source, String msg) {
        if (loggable && priority >= logLevel) {
            write(priority, tag, source, msg);
        }
    }

    protected abstract void write(int priority, String tag, String source, String msg);
}
