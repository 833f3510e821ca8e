/* Stand-in for the host platform: the grid of an entry, with the rows a user selected in it. */
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The host's part: a user selects these rows; the first becomes the current row. */
    public void selectRows(int... rows) {
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
    }

    /** The sum of a numeric column over the entry's rows. */
    public BigDecimal getSum(String fieldKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = row.getBigDecimal(fieldKey) == null ? sum : sum.add(row.getBigDecimal(fieldKey));
        }
        return sum;
    }
    private final EntryState entryState = new EntryState();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();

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
    private Map<String, String> floatButtomData;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public void setFloatButtomData(Map<String, String> data) {
        floatButtomData = data;
    }

    /** The footer the grid shows. */
    public Map<String, String> getFloatButtomData() {
        return floatButtomData;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** The user's part: clicks the hyperlink cell of a row. */
    public void hyperLinkClick(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (HyperLinkClickListener listener : new ArrayList<>(hyperLinkListeners)) {
            listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
    }

    private final Map<String, Map<String, Object>> columnProperties = new java.util.HashMap<>();

    /** Clears the selection the grid shows. */
    public void clearEntryState() {
        selectRows = new int[0];
    }

    /** Selects the rows; the focus row becomes the current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        if (focusRow >= 0) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    /** The editors of the entry's fields. */
    public List<Control> getFieldEdits() {
        List<Control> edits = new ArrayList<>();
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) getView().getModel().getProperty(getKey());
        for (kd.bos.dataentity.metadata.IDataEntityProperty property : entry.getDynamicCollectionItemPropertyType().getProperties()) {
            edits.add(getView().getControl(property.getName()));
        }
        return edits;
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        columnProperties.computeIfAbsent(fieldKey, k -> new java.util.HashMap<>()).put(property, value);
    }
}
