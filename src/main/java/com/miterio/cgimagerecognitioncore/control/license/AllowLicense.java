/*
 * What a licence permits. The edge-detect section, when present, lists the detect core and detect
 * type pairs that may be used; a licence without that section permits no detection. A new
 * AllowLicense has no sections. Permitted pairs are added (allowEdgeDetect, creating the section on
 * first use) only from this package: by the licence verification, whose stand-in in this build
 * always refuses and adds none, and by tests.
 */
package com.miterio.cgimagerecognitioncore.control.license;

import java.util.HashSet;
import java.util.Set;

public class AllowLicense {

    /**
     * Null until a pair is allowed.
     */
    private EdgeDetect edgeDetect;

    public EdgeDetect getEdgeDetect() {
        return edgeDetect;
    }

    /**
     * Permits detectType with detectCore and returns this licence.
     */
    AllowLicense allowEdgeDetect(int detectCore, int detectType) {
        if (edgeDetect == null) {
            edgeDetect = new EdgeDetect();
        }
        edgeDetect.allowed.add(EdgeDetect.key(detectCore, detectType));
        return this;
    }

    /**
     * The edge-detect section: the set of permitted detect core and type pairs.
     */
    public static class EdgeDetect {

        private final Set<Long> allowed = new HashSet<>();

        private EdgeDetect() {
        }

        private static long key(int detectCore, int detectType) {
            return ((long) detectCore << 32) | (detectType & 0xFFFFFFFFL);
        }

        /**
         * True only for a pair that was allowed exactly: allowing (1, 1) permits neither (1, 2)
         * nor (2, 1).
         */
        public boolean isAllow(int detectCore, int detectType) {
            return allowed.contains(key(detectCore, detectType));
        }
    }
}
