package core_a.core_a.core_a.core_b.core_d;

import java.util.Random;

public class CellGenerator {

    public static int percent = 90;//Limit % of grid's size to read and write

    public static int size;
    public static int cellLimit;

    public static Random random = new Random();
    public static long seed;

    public static CellGrid grid;

    public static short consumedValue = -1; //return this value when read a consumed cell
    public static short exhaustedValue = -3; //return this value when exceed limit read

    public static String generate(short[][] table, long seed) {
        size = table.length;
        grid = new CellGrid(table);
        CellGenerator.seed = seed;
        cellLimit = (int) ( (size * size) * (percent / 100.0f) );

        String password = "";

        CellGrid nullGrid = new CellGrid();
        core_d.core_a("---------------------------", core_d.core_b);
        random.setSeed(CellGenerator.seed);
        char c = ' ';
        int index = 0;
        while (c != '\u0000') {
            core_b cell;
            // pick cells until one that has not been picked before
            do {
                cell = new core_b();
            }
            while (!nullGrid.write(cell, (short) 0, (short) 0));

            c = (char) grid.read(cell, (short) index);
            password += c;
            index++;
        }
        return password;
    }
}
