/*
 * Stand-in for the maker's licence verification, which can't be had. It verifies nothing and
 * always refuses: getAllowLicense returns a licence with no edge-detect section, so the detection
 * flow stops with 25130. No key, setting, file or date makes a licence pass.
 */
package com.miterio.cgimagerecognitioncore.control.license;

import android.app.Activity;

public class LicenseManager {

    /**
     * The activity is not used; it is taken because the callers pass one.
     */
    public LicenseManager(Activity activity) {
    }

    public AllowLicense getAllowLicense() {
        return new AllowLicense();
    }
}
