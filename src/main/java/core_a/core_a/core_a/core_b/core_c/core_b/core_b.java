/*
 * One field record read from the ID-card engine: core_a is the engine's field id (such as 5051 for
 * the name), core_b the field's text.
 */
package core_a.core_a.core_a.core_b.core_c.core_b;

public class core_b {
    public int core_a;
    public String core_b;
}
