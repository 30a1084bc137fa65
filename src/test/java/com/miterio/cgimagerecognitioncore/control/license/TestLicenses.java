/*
 * Test code only: a licence that permits one detect core and type, for tests that begin behind the
 * licence check (the licence stand-in always refuses).
 */
package com.miterio.cgimagerecognitioncore.control.license;

public final class TestLicenses {

    private TestLicenses() {
    }

    public static AllowLicense allowing(int detectCore, int detectType) {
        return new AllowLicense().allowEdgeDetect(detectCore, detectType);
    }
}
