/*
 * Stand-in for the host platform: the data model of a form. setValue converts the value to the
 * field's type (an id given to a basedata field loads the record) and, outside beginInit/endInit,
 * fires beforePropertyChanged and propertyChanged on the view's plug-ins when the value changes.
 */
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;
import kd.bos.mvc.form.FormView;

public class BillModel implements IDataModel, IEntryOperate {

    private final MainEntityType type;
    private final FormView view;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;
    private boolean dataChanged;

    public BillModel(MainEntityType type, FormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String name) {
        return entryOf(type, name);
    }

    private static String entryOf(DynamicObjectType owner, String name) {
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (rowType.getProperty(name) != null || entryOf(rowType, name) != null) {
                    return property.getName();
                }
            }
        }
        return null;
    }

    private DynamicObject owner(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry == null || type.getProperty(name) != null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null && entryOf(name) != null) {
            property = findProperty(type, name);
        }
        return property;
    }

    private static IDataEntityProperty findProperty(DynamicObjectType owner, String name) {
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property.getName().equals(name)) {
                return property;
            }
            if (property instanceof EntryProp) {
                IDataEntityProperty found = findProperty(((EntryProp) property).getDynamicCollectionItemPropertyType(), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex);
        if (owner == null) {
            return;
        }
        IDataEntityProperty property = owner.getDynamicObjectType().getProperty(name);
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = DataStore.loadReference(((BasedataProp) property).getBaseEntityId(), value);
        }
        Object oldValue = owner.get(name);
        owner.set(name, value);
        Object newValue = owner.get(name);
        if (sameValue(oldValue, newValue) || initLevel > 0) {
            return;
        }
        dataChanged = true;
        int row = owner == dataEntity ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entryOf(name)) : rowIndex;
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(row, owner, oldValue, newValue)});
        owner.set(name, oldValue);
        view.fireBeforePropertyChanged(args);
        owner.set(name, newValue);
        view.firePropertyChanged(args);
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryOf(entryKey);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(Math.min(rowIndex, rows.size()), row);
        return rows.indexOf(row);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (rowIndex >= 0 && rowIndex < rows.size()) {
            rows.remove(rowIndex);
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    @Override
    public void moveEntryRowsUp(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int row : sorted) {
            swapWithSibling(getEntryEntity(entryKey), row, -1);
        }
    }

    @Override
    public void moveEntryRowsDown(String entryKey, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            swapWithSibling(getEntryEntity(entryKey), sorted[i], 1);
        }
    }

    /** Swaps a row with the row before or after it; in a tree entry, with its sibling under the same parent. */
    private static void swapWithSibling(DynamicObjectCollection rows, int row, int step) {
        boolean tree = rows.getDynamicObjectType().getProperty("pid") != null;
        for (int other = row + step; row >= 0 && row < rows.size() && other >= 0 && other < rows.size(); other += step) {
            if (!tree || rows.get(other).getLong("pid") == rows.get(row).getLong("pid")) {
                java.util.Collections.swap(rows, row, other);
                return;
            }
        }
    }
}
