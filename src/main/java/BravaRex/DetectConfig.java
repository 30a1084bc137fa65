/*
 * Fluent builder of the plugin's detection config. Each setter fills one setting of an SDKConfig
 * and returns the builder, and build renders that SDKConfig as the JSON text that
 * CGImageRecognitionSDK.readConfig reads, with SDKConfig's own field names; settings not set keep
 * SDKConfig's defaults.
 */
package BravaRex;

import com.google.gson.Gson;
import com.miterio.cgimagerecognitionsdk.model.PageConfig;

import java.util.ArrayList;

public class DetectConfig {
    private final SDKConfig config = new SDKConfig();

    public DetectConfig setDetectType(int detectType) {
        config.setDetectType(detectType);
        return this;
    }

    public DetectConfig setDetectCore(int detectCore) {
        config.setDetectCore(detectCore);
        return this;
    }

    public DetectConfig setOrientation(int orientation) {
        config.setOrientation(orientation);
        return this;
    }

    public DetectConfig setDetectPageSize(int detectPageSize) {
        config.setDetectPageSize(detectPageSize);
        return this;
    }

    public DetectConfig setPages(ArrayList<PageConfig> pages) {
        config.setPages(pages);
        return this;
    }

    public String build() {
        return new Gson().toJson(config);
    }
}
