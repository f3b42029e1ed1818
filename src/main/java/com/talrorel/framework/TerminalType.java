package com.talrorel.framework;

import com.talrorel.util.LinkedHashMap;

/**
 * A 3270 terminal model with the size of its alternate screen. A name ending in "-E" asks for
 * TN3270E.
 */

public final class TerminalType {

    /**
     * The terminal models by name, in the order they are offered.
     */

    private static final LinkedHashMap<String, TerminalType> TERMINALS =
        new LinkedHashMap<String, TerminalType>();

    static {
        int[][] sizes = {{24, 80}, {32, 80}, {43, 80}, {27, 132}};
        String[] bases = {"IBM-3278", "IBM-3279"};
        for (int i = 0; i < bases.length; i++) {
            for (int j = 0; j < sizes.length; j++) {
                // Model numbers run from 2 to 5 in step with sizes, so IBM-3279-4 is 43 rows by 80
                // and IBM-3278-5 is 27 by 132.
                String name = bases[i] + "-" + (j + 2);
                TERMINALS.put(name, new TerminalType(sizes[j][0], sizes[j][1]));
                // The -E name only asks for TN3270E. Its screen size matches the plain model.
                TERMINALS.put(name + "-E", new TerminalType(sizes[j][0], sizes[j][1]));
            }
        }
        // IBM-3277 has only model 2 and no -E name.
        TERMINALS.put("IBM-3277-2", new TerminalType(24, 80));
    }

    private final int myRows;

    private final int myColumns;

    private TerminalType(int rows, int columns) {
        myRows = rows;
        myColumns = columns;
    }

    /**
     * The terminal models by name; the first is the default.
     */

    public static LinkedHashMap<String, TerminalType> getTerminals() {
        return TERMINALS;
    }

    /**
     * The rows of the alternate screen.
     */

    public int getRows() {
        return myRows;
    }

    /**
     * The columns of the alternate screen.
     */

    public int getColumns() {
        return myColumns;
    }
}
