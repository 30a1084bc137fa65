package com.miterio.loggercore;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.miterio.loggercore.controller.BaseLogController;
import com.miterio.loggercore.controller.BasicLogController;
import com.miterio.loggercore.formatter.BasicFormatter;
import com.miterio.loggercore.printer.AndroidLogCatPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CGLoggerTest {

    @Test
    public void controllerAtLevelFourLogsInfoAndAboveUnderItsTag() {
        CGLogger.getDefaultController().setLoggable(false);
        BaseLogController controller = new BasicLogController(new BasicFormatter(new AndroidLogCatPrinter()));
        controller.setTag("CGLog");
        controller.setLogLevel(4);
        CGLogger.addController("log", controller, true);
        ShadowLog.clear();

        CGLogger.d("core", "hidden");
        CGLogger.i("core", "shown");
        CGLogger.e("failed");

        assertEquals(2, ShadowLog.getLogsForTag("CGLog").size());
        assertEquals(Log.INFO, ShadowLog.getLogsForTag("CGLog").get(0).type);
        assertEquals(0, ShadowLog.getLogsForTag("CGLogger").size());
    }
}
