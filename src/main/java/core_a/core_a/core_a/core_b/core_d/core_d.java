/*
 * The small logger CellGenerator writes through: core_a(message, tag) logs the message at debug
 * level through CGLogger under the given tag; core_b is the tag CellGenerator uses.
 */
package core_a.core_a.core_a.core_b.core_d;

import com.miterio.loggercore.CGLogger;

public class core_d {
    public static String core_b = "CellGenerator";

    public static void core_a(String message, String tag) {
        CGLogger.d(tag, message);
    }
}
