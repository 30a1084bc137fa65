/*
 * The Cordova plugin hosted by Cordova's own framework: PluginManager loads wDevices from
 * res/xml/config.xml and the web side's actions are sent through PluginManager.exec; the WebView's
 * part is a proxy that queues every PluginResult it is handed.
 */
package BravaRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_c.ConfigHelper;

/**
 * Robolectric supplies working Android classes on the JVM, so the activity, Bitmap, Base64 and
 * BitmapFactory calls here run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class WDevicesTest {
    /**
     * Each entry is "callbackId status message", where status is the ordinal that getStatus()
     * returns; entries are taken in arrival order.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    /**
     * A single worker thread becomes Cordova's thread pool. JUnit builds a new instance for each
     * test, so its task count starts at zero in every test.
     */
    private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private CordovaWebView webView;
    private PluginManager pluginManager;

    /**
     * Runs before each test and gives it a fresh activity, web view proxy and PluginManager.
     */
    @Before
    public void startCordova() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        // One parse feeds both the preferences the proxy returns and the plugin entries handed to
        // PluginManager.
        parser.parse(activity);
        // The dynamic proxy implements CordovaWebView and answers only three methods itself.
        webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            PluginResult r = (PluginResult) args[0];
                            results.add(args[1] + " " + r.getStatus() + " " + r.getStrMessage());
                            return null;
                        case "getPreferences": return parser.getPreferences();
                        case "getContext": return activity;
                        // A proxy that returns null from a method with a primitive return type
                        // throws NullPointerException, so boolean methods get false and all others
                        // get null.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // onCordovaInit needs the finished manager, so it must come after PluginManager is built
        // and initialised.
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, pool);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        cordova.onCordovaInit(pluginManager);
    }

    /**
     * Returns null after 20 seconds without a result, so a missing answer fails the assertion
     * instead of hanging the run.
     */
    private String next() throws InterruptedException {
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void cordovaRunsInitScanStartAndRefusesUnknownAction() throws Exception {
        // The proxy recorded statuses as ordinals, so expected values are built the same way.
        int ok = PluginResult.Status.OK.ordinal(), error = PluginResult.Status.ERROR.ordinal();

        pluginManager.exec("wDevices", "Init", "init1", "[]");
        assertEquals("init1 " + ok + " OK", next());

        pluginManager.exec("wDevices", "ScanStart", "scan1", "[\"1\",\"Next\"]");
        // The refusal arrives only after the plugin has built and handed over its config, which
        // the following lines inspect.
        assertEquals("scan1 " + error + " {\"msg\":\"The license is missing some info.\"}", next());
        // The SDK read the one-page config the plugin built.
        SDKConfig read = ConfigHelper.sdkConfig;
        PageConfig page = read.getPages().get(0);
        assertEquals(1, read.getDetectType());
        assertEquals(1, read.getDetectPageSize());
        assertEquals(1, read.getPages().size());
        assertEquals(0, page.getIndex());
        // The mode string "1" becomes the page mode, and the single page has index 0.
        assertEquals(1, page.getMode());
        assertEquals("Next", page.getNextStepButtonText());

        pluginManager.exec("wDevices", "Nope", "nope1", "[]");
        // Any action the plugin does not handle is answered with INVALID_ACTION and the text
        // "Invalid action".
        assertEquals("nope1 " + PluginResult.Status.INVALID_ACTION.ordinal() + " Invalid action", next());
    }

    @Test
    public void detectResultSendsFirstImageAsPngAndNonNumericModeIsRejected() throws Exception {
        // A non-numeric mode throws out of execute before anything is queued; Cordova answers
        // the exception's message as an error.
        pluginManager.exec("wDevices", "ScanStart", "bad", "[\"x\",\"Next\"]");
        assertEquals("bad " + PluginResult.Status.ERROR.ordinal() + " For input string: \"x\"", next());
        assertEquals(0, pool.getTaskCount());

        // Behind the licence check: the run the licence refused left the plugin's DetectCallBack
        // with the flow; the test hands it the detection result on a fresh callback.
        pluginManager.exec("wDevices", "ScanStart", "scan2", "[\"2\",\"Next\"]");
        // The licence error for scan2 is read and discarded, so the next entry taken belongs to
        // the "result" callback.
        next();
        ((wDevices) pluginManager.getPlugin("wDevices")).callback = new CallbackContext("result", webView);
        CGImage first = new CGImage(), second = new CGImage();
        first.setDetectBitmap(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        first.getDetectBitmap().eraseColor(Color.RED);
        second.setDetectBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // Two images are passed, but only the first one's 40 by 20 red bitmap is expected in the
        // answer.
        DetectFlow.callBack.detectResult(new CGImage[]{first, second});

        String result = next();
        String prefix = "result " + PluginResult.Status.OK.ordinal() + " ";
        assertTrue(result, result.startsWith(prefix));
        // Flag 0 is Base64.DEFAULT.
        byte[] png = Base64.decode(new JSONObject(result.substring(prefix.length())).getString("base64Str"), 0);
        // A PNG file begins with the byte 0x89 followed by the ASCII letters "PNG".
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The size matches the first image rather than the 10 by 10 second one, and PNG is
        // lossless, so the sampled pixel keeps the exact red.
        assertEquals(40, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        assertEquals(Color.RED, decoded.getPixel(5, 5));
    }
}
