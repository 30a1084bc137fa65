/*
 * Holds a square table of short values with per-cell flags that let each cell be written once and
 * read once, under a shared cap read from CellGenerator.cellLimit. read returns the stored value
 * XORed with a key, or a sentinel when the cell was already read or the cap is reached; write
 * stores a value XORed with a mask. CellGenerator.generate reads characters from a grid built over
 * the caller's table and uses a second, random grid only to reject cells already picked.
 * CellGenerator.size and cellLimit must be set before a grid is built or used.
 */
package core_a.core_a.core_a.core_b.core_d;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class CellGrid {

    public short cells[][];
    public boolean filled[][] = null;
    public boolean consumed[][] = null;

    /**
     * Each counter grows only on a successful write or read and is checked against
     * CellGenerator.cellLimit, e.g. size 10 at 90 percent gives a cap of 90 per grid.
     */
    public int filledCount = 0;
    public int consumedCount = 0;

    public CellGrid() {

        // Dimensions come from the static CellGenerator.size, so it must already hold the wanted
        // size.
        cells = new short[CellGenerator.size][CellGenerator.size];
        filled = new boolean[CellGenerator.size][CellGenerator.size];
        consumed = new boolean[CellGenerator.size][CellGenerator.size];

        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < CellGenerator.size; i++) {
            for (int j = 0; j < CellGenerator.size; j++) {
                cells[i][j] = (short) (random.nextInt(65536) - 32768);
                // Keep values within (-128, 128)
                cells[i][j] %= 128;

                filled[i][j] = false;
                consumed[i][j] = false;

            }
        }
    }

    public CellGrid(short grid[][]) {
        // The caller's array is kept rather than copied, so writes through this grid change it;
        // both flag arrays use grid.length for rows and columns, so the table is taken to be
        // square.
        cells = grid;

        filled = new boolean[grid.length][grid.length];
        consumed = new boolean[grid.length][grid.length];

        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells.length; j++) {
                filled[i][j] = false;
                consumed[i][j] = false;
            }
        }
    }

    /**
     * The first subscript comes from core_b() and the second from core_a(). A repeat read returns
     * CellGenerator.consumedValue even after the cap is reached, because that check runs first; a
     * successful read returns key ^ value, e.g. key 3 on a stored 5 gives 6.
     */
    public short read(final core_b cell, final short key) {
        int r = cell.core_b();
        int x = cell.core_a();
        // check if already read
        if (consumed[r][x]) {
            return CellGenerator.consumedValue;
        }
        if (consumedCount >= CellGenerator.cellLimit) {
            return CellGenerator.exhaustedValue;
        }

        consumed[r][x] = true;
        consumedCount++;
        return (short) (key ^ cells[r][x]);
    }

    /**
     * Fails without change on a filled cell or once the cap is reached; otherwise stores mask ^
     * value, so a mask of 0 keeps the value as given, which lets CellGenerator call write(cell, 0,
     * 0) purely as a first-visit test.
     */
    public boolean write(final core_b cell, final short value, final short mask) {
        int r = cell.core_b();
        int x = cell.core_a();

        if (filled[r][x]) {
            return false;
        }
        if (filledCount >= CellGenerator.cellLimit) {
            return false;
        }

        filled[r][x] = true;
        cells[r][x] = value;
        cells[r][x] = (short) (mask ^ cells[r][x]);
        filledCount++;

        return true;
    }

    // return table data as a Java array declaration
    @Override
    public String toString() {
        final String righthand_char_string = "\t";

        final String somewhitespaces = righthand_char_string + righthand_char_string;

        String toReturn = "\tpublic static short TableData[][]" + " = " + System.lineSeparator()
                + somewhitespaces + "{" + System.lineSeparator();

        // Loops run to CellGenerator.size, not cells.length, so the output matches this grid only
        // while the two agree; "% 6d" pads to six characters with a space for the sign, e.g. 5
        // becomes five spaces then 5, and -12 becomes three spaces then -12.
        for (int i = 0; i < CellGenerator.size; i++) {
            toReturn += somewhitespaces + righthand_char_string + "{";
            for (int j = 0; j < CellGenerator.size; j++) {
                if (j == 0) {
                    toReturn += String.format("% 6d", cells[i][j]);
                } else {
                    toReturn += String.format(", % 6d", cells[i][j]);
                }
            }
            toReturn += "}," + System.lineSeparator();
        }
        toReturn += somewhitespaces + "};" + System.lineSeparator();
        return toReturn;
    }

}
