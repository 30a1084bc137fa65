/*
 * IdCardRecognizer's list of the field records read from the ID-card engine, in the engine's order.
 */
package core_a.core_a.core_a.core_b.core_c.core_b;

import java.util.ArrayList;

public class IdCardFieldList {
    public ArrayList<IdCardField> fields = new ArrayList<>();
}
