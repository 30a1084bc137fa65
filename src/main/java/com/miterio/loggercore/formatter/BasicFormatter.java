/*
 * Builds the text of a log line and passes it to the printer: the message, prefixed with
 * "[source] " when the caller gave a source tag. For example, source "Camera2" and message
 * "onOpened" give "[Camera2] onOpened". A null message is written as "null".
 */
package com.miterio.loggercore.formatter;

import com.miterio.loggercore.printer.AndroidLogCatPrinter;

public class BasicFormatter {

    private final AndroidLogCatPrinter printer;

    public BasicFormatter(AndroidLogCatPrinter printer) {
        this.printer = printer;
    }

    public void format(int priority, String tag, String source, String msg) {
        String text = String.valueOf(msg);
        if (source != null) {
            text = "[" + source + "] " + text;
        }
        printer.print(priority, tag, text);
    }
}
