/* Stand-in for the host platform: the grid of an entry, with the rows a user selected in it. */
package kd.bos.form.control;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The host's part: a user selects these rows; the first becomes the current row. */
    public void selectRows(int... rows) {
        selectRows = rows;
        if (rows.length > 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), rows[0]);
        }
    }

    /** The sum of a numeric column over the entry's rows. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = row.getBigDecimal(fieldKey) == null ? sum : sum.add(row.getBigDecimal(fieldKey));
        }
        return sum;
    }
}
