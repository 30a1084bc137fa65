/*
 * Example: the host's part of a Cordova app. Cordova's PluginManager, over a CordovaInterfaceImpl
 * on a Robolectric activity, loads the wDevices plugin from res/xml/config.xml, and the web side's
 * calls go through PluginManager.exec: "Init", "ScanStart" with ["1", "Next"] (the licence
 * stand-in always refuses, so the run ends in an error result) and an unknown action. Prints each
 * PluginResult that comes back. Run:
 *   mvn -B test -Dtest=CordovaPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package examples;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CordovaPluginExample {

    @Test
    public void run() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        parser.getPluginEntries().forEach(e -> System.out.println("feature " + e.service + " -> " + e.pluginClass));

        // The WebView's part: hand each result on as the bridge would.
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            PluginResult r = (PluginResult) args[0];
                            results.add("callback " + args[1] + ": status " + r.getStatus() + " ("
                                    + PluginResult.StatusMessages[r.getStatus()] + "), message " + r.getStrMessage());
                            return null;
                        case "getPreferences": return parser.getPreferences();
                        case "getContext": return activity;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        PluginManager pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        cordova.onCordovaInit(pluginManager);

        String[][] calls = {{"Init", "[]"}, {"ScanStart", "[\"1\",\"Next\"]"}, {"Unknown", "[]"}};
        for (int i = 0; i < calls.length; i++) {
            System.out.println("exec wDevices." + calls[i][0] + " " + calls[i][1]);
            pluginManager.exec("wDevices", calls[i][0], "wDevices" + i, calls[i][1]);
            System.out.println("  " + results.poll(20, TimeUnit.SECONDS));
        }
    }
}
