/*
 * A cell of a CellGrid: core_b() is its row and core_a() its column. CellGenerator builds cells
 * one after another to walk its key table; that walk is what hides the key, and this build does
 * not decode it, so the constructor picks no cell and throws UnsupportedOperationException.
 */
package core_a.core_a.core_a.core_b.core_d;

public class core_b {
    private int row;
    private int column;

    public core_b() {
        throw new UnsupportedOperationException("The key is not decoded in this build");
    }

    public int core_a() {
        return column;
    }

    public int core_b() {
        return row;
    }
}
