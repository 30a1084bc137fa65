/*
 * Exposes the image-recognition SDK to a Cordova web app through two actions: Init only reports
 * success, while ScanStart builds a one-page detection config from its two arguments, loads it
 * into the SDK and opens the capture screen. Both actions run on Cordova's thread pool, so execute
 * returns at once. When detection finishes, the first image is compressed to PNG, Base64-encoded
 * and sent as a JSON string through the callback saved by the latest ScanStart call. An SDK error
 * sends its message the same way as an error result.
 */
package BravaRex;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.sdk.CGImageRecognitionSDK;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wDevices extends CordovaPlugin {
    private static final String LOG_TAG = "Aspirapps_Plugin_Interface";
    Context context;
    /**
     * Set by each ScanStart, so a scan result goes to the ScanStart call that began the scan even
     * when Init arrives meanwhile.
     */
    CallbackContext callback;
    private CGImageRecognitionSDK sdk;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        context = cordova.getActivity().getApplicationContext();
        sdk = CGImageRecognitionSDK.getInstance();
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("Init")) {
            LOG.i(LOG_TAG, "Clicked Init");

            // Run on a background thread:
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    callbackContext.success();
                }
            });
            return true;
        }
        else if (action.equals("ScanStart")) {
            LOG.i(LOG_TAG, "Clicked ScanStart");
            callback = callbackContext;
            // Argument 0 arrives as text and is parsed here on the calling thread, so a
            // non-numeric value throws NumberFormatException out of execute before any work is
            // queued.
            final int mode = Integer.parseInt(args.getString(0));
            final String title = args.getString(1);
            // Run on a background thread:
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    sdk.readConfig(createIDCardServerConfig(mode, title));
                    startDetect();
                }
            });
            return true;
        }
        // False tells Cordova the action name is unknown.
        return false;
    }

    private String createIDCardServerConfig(int mode, String title){
        ArrayList<PageConfig> pages = new ArrayList<>();
        // start list
        PageConfig page = new PageConfig();
        page.setIndex(0);
        page.setMode(mode);
        page.setNextStepButtonText(title);
        pages.add(page);
        // end list

        return new DetectConfig()
                .setDetectType(1)
                .setDetectCore(1)
                .setOrientation(1)
                .setDetectPageSize(1)
                .setPages(pages)
                .build();
    }

    private void startDetect() {
        sdk.startDetect(cordova.getActivity(), new DetectCallBack() {
            @Override
            public void detectResult(CGImage[] cgImages) {
                // An empty array is answered with an empty object, so the JavaScript side still
                // gets its reply.
                if (cgImages.length > 0) {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    cgImages[0].getDetectBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream .toByteArray();
                    // Flag 0 is Base64.DEFAULT, which breaks long output into lines.
                    String encoded = Base64.encodeToString(byteArray, 0);
                    JSONObject returnObj = new JSONObject();
                    try {
                        returnObj.put("base64Str", encoded);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PluginResult result = new PluginResult(PluginResult.Status.OK, returnObj.toString());
                    // Not keeping the callback ends the JavaScript callback after this one result.
                    result.setKeepCallback(false);
                    callback.sendPluginResult(result);
                } else {
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, new JSONObject().toString()));
                }
            }

            @Override
            public void error(int code, String msg) {
                JSONObject err = new JSONObject();
                try {
                    err.put("msg", msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, err.toString());
                result.setKeepCallback(false);
                callback.sendPluginResult(result);
            }
        });
    }
}
