/*
 * Keeps cells in a map keyed by "row,col" text and tracks the highest row touched.
 */
package kd.epm.epdm.common.spread.domain;

import java.util.HashMap;
import java.util.Map;

/** The server-side copy of a spread sheet: cells created on first access. */
public class Sheet {

    private final Map<String, Cell> cells = new HashMap<>();
    private int maxRowCount;

    public Cell getCell(int row, int col) {
        // Any read grows the count, e.g. getCell(9, 0) makes it at least 10 even if the cell stays
        // empty.
        maxRowCount = Math.max(maxRowCount, row + 1);
        return cells.computeIfAbsent(row + "," + col, k -> new Cell());
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }
}
