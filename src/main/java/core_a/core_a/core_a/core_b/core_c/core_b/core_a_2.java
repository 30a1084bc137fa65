/*
 * IdCardRecognizer's list of the field records read from the ID-card engine, in the engine's order.
 */
package core_a.core_a.core_a.core_b.core_c.core_b;

import java.util.ArrayList;

public class core_a_2 {
    public ArrayList<core_b> core_a = new ArrayList<>();
}
