/*
 * Example: what an app does to run a detection. It builds a config JSON with two pages, reads it
 * with CGImageRecognitionSDK.readConfig, starts the run from its activity with a DetectCallBack and
 * prints what the callback receives. With the licence stand-in in stubs/ the run stops at the
 * licence check, so the callback receives error(25130, ...).
 */
package examples;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.sdk.CGImageRecognitionSDK;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetectRunExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Two pages of an ID card: the front (mode 0), then the back (mode 1).
        JSONArray pages = new JSONArray()
                .put(new JSONObject().put("Index", 0).put("Mode", 0).put("NextStepButtonText", "Back side"))
                .put(new JSONObject().put("Index", 1).put("Mode", 1));
        String config = new JSONObject()
                .put("DetectType", 1)
                .put("DetectCore", 1)
                .put("DetectPageSize", 2)
                .put("Pages", pages)
                .toString();
        System.out.println("config: " + config);

        CGImageRecognitionSDK sdk = CGImageRecognitionSDK.getInstance();
        sdk.readConfig(config);
        sdk.startDetect(activity, new DetectCallBack() {
            @Override
            public void detectResult(CGImage[] cgImages) {
                System.out.println("detectResult: " + cgImages.length + " image(s)");
            }

            @Override
            public void error(int code, String msg) {
                System.out.println("error(" + code + ", " + msg + ")");
            }
        });
    }
}
