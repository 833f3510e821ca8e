/* Stand-in for the host platform: the grid of an entry, with its selected rows, state and row colours. */
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final EntryState entryState = new EntryState();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The host's part: the user ticks these rows. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    /** The colour a row was given, or null. */
    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }
}
