/*
 * Log controller that hands every message it lets through to a BasicFormatter.
 */
package com.miterio.loggercore.controller;

import com.miterio.loggercore.formatter.BasicFormatter;

public class BasicLogController extends BaseLogController {

    private final BasicFormatter formatter;

    public BasicLogController(BasicFormatter formatter) {
        this.formatter = formatter;
    }

    @Override
    protected void write(int priority, String tag, String source, String msg) {
        formatter.format(priority, tag, source, msg);
    }
}
