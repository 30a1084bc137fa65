/*
 * One field record read from the ID-card engine: id is the engine's field id (such as 5051 for the
 * name), text the field's text.
 */
package core_a.core_a.core_a.core_b.core_c.core_b;

public class IdCardField {
    public int id;
    public String text;
}
