/* Stand-in for the host platform: the grid of a tree entry. */
package kd.bos.form.control;

import java.util.HashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {

    private final Set<Integer> expanded = new HashSet<>();

    public void expand(int row) {
        expanded.add(row);
    }

    private boolean collapse = true;

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
