/*
 * The detection run as an app drives it: CGImageRecognitionSDK.readConfig and startDetect with its
 * error paths (25005, 25001, the licence refusal 25130), then, begun behind the licence check in
 * this test (the state startDetect sets once a licence passes), the pages DetectFlow opens with
 * their merged configs, the images handed to the callback and the cancel code.
 */
package com.miterio.cgimagerecognitionsdk.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_c.ConfigHelper;
import view_a.view_a.view_a.view_d.view_e.CaptureHolder;

/**
 * These tests drive the static fields of DetectFlow and ConfigHelper directly, so setUp clears
 * them before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectRunTest {

    /**
     * The base config sets Mode 0 and the button text "base". Page 0 overrides both. Page 1
     * overrides only Mode, so it keeps "base" as its button text.
     */
    static final String TWO_PAGES = "{\"DetectType\":1,\"DetectCore\":1,\"Mode\":0,\"DetectPageSize\":2,"
            + "\"NextStepButtonText\":\"base\",\"Pages\":[{\"Index\":0,\"Mode\":1,\"NextStepButtonText\":\"front\"},"
            + "{\"Index\":1,\"Mode\":0}]}";

    /** What the callback received, in order. */
    static class Recorder implements DetectCallBack {
        /**
         * Codes are added in the order they arrive. images keeps only the last detectResult.
         */
        final List<Integer> errors = new ArrayList<>();
        CGImage[] images;

        @Override
        public void detectResult(CGImage[] cgImages) {
            images = cgImages;
        }

        @Override
        public void error(int code, String msg) {
            errors.add(code);
        }
    }

    private Activity activity;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() {
        // Static fields keep their values across tests in one JVM, so a previous run's config,
        // callback, images or holder would leak into the next test.
        ConfigHelper.sdkConfig = null;
        ConfigHelper.detectCallBack = null;
        DetectFlow.images.clear();
        DetectFlow.host = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clearing the log lets logged see only the messages from this test.
        ShadowLog.clear();
    }

    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void startDetectReportsMissingCallbackMissingConfigAndLicenceRefusal() {
        CGImageRecognitionSDK sdk = CGImageRecognitionSDK.getInstance();

        // With no callback, the code can only be logged.
        sdk.startDetect(activity, null);
        assertTrue(logged("25005"));

        sdk.startDetect(activity, recorder);
        // setUp cleared the config, so startDetect logs 25001 but calls nothing on the callback.
        assertTrue(logged("25001"));
        assertTrue(recorder.errors.isEmpty());

        // A cancelled run's image must not reach the next run; the run creates its capture holder.
        DetectFlow.images.add(new CGImage());
        sdk.readConfig(TWO_PAGES);
        sdk.startDetect(activity, recorder);
        // The refusal reaches the callback as 25130. The stale image is gone and a holder exists,
        // yet no screen was started.
        assertEquals(List.of(25130), recorder.errors);
        assertTrue(DetectFlow.images.isEmpty());
        assertNotNull(DetectFlow.host);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachPageOpensDetectActivityWithItsMergedConfigThenImagesGoToTheCallback() throws Exception {
        CGImageRecognitionSDK.getInstance().readConfig(TWO_PAGES);
        // Behind the licence check: what startDetect sets up once the licence passes.
        DetectFlow.callBack = recorder;
        ConfigHelper.detectCallBack = recorder;
        DetectFlow.recognitionCore = CGImageRecognitionCore.getInstance();
        DetectFlow.recognitionCore.init(activity);
        DetectFlow.pageIndex = 0;
        DetectFlow.host = new CaptureHolder();

        DetectFlow.nextPage(activity);
        SDKConfig page0 = openedConfig();
        assertEquals(1, page0.getMode());
        assertEquals("front", page0.getNextStepButtonText());
        assertEquals(2, page0.getDetectPageSize());
        // The base config in ConfigHelper still has Mode 0, so merging page 0 did not change it.
        assertEquals(0, ConfigHelper.sdkConfig.getMode());

        CGImage first = new CGImage();
        // addImage stores the first capture, finishes the current screen and opens page 1.
        DetectFlow.addImage(first, activity);
        assertTrue(activity.isFinishing());
        SDKConfig page1 = openedConfig();
        assertEquals(0, page1.getMode());
        assertEquals("base", page1.getNextStepButtonText());

        // The second page ends on the preview screen, which hands on the held capture.
        CGImage second = new CGImage();
        DetectFlow.host.setImage(second);
        DetectFlow.finishPreview(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The callback receives both captures in page order: first from addImage and second from
        // the holder.
        assertArrayEquals(new CGImage[]{first, second}, recorder.images);
        // Finishing the preview releases the core and clears DetectFlow's reference to it.
        assertNull(DetectFlow.getRecognitionCore());
        assertTrue(CGImageRecognitionCore.getInstance().released);

        // Cancelling after the run has ended still reports 25028.
        DetectFlow.cancelDetect(activity);
        assertEquals(List.of(25028), recorder.errors);
    }

    private SDKConfig openedConfig() {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // screen that was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetectActivity.class.getName(), intent.getComponent().getClassName());
        return new Gson().fromJson(intent.getStringExtra("config"), SDKConfig.class);
    }
}
