/*
 * Stand-in for the host platform's query layer: reads field paths off records and answers
 * QueryServiceHelper-style queries with flat rows (one per entry row when an entry field is read).
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class QueryEngine {

    /** The values a path reaches; an entry on the way gives one value per row. */
    public static List<Object> values(DynamicObject obj, String path, String boundEntry, DynamicObject boundRow) {
        List<Object> current = new ArrayList<>();
        current.add(obj);
        String[] parts = obj.containsProperty(path) ? new String[] {path} : path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject o = (DynamicObject) item;
                if (i == 0 && part.equals(boundEntry)) {
                    next.add(boundRow);
                    continue;
                }
                Object value = "id".equals(part) ? o.getPkValue() : o.get(part);
                if (value instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) value);
                } else {
                    next.add(value);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    private static Object value(DynamicObject obj, String path, String boundEntry, DynamicObject boundRow) {
        List<Object> found = values(obj, path, boundEntry, boundRow);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first-level entry a query reads rows of, or null. */
    private static String entryOf(DynamicObjectType type, List<String> paths) {
        for (String path : paths) {
            IDataEntityProperty property = type.getProperty(path.trim().split("\\.")[0]);
            if (property instanceof EntryProp) {
                return property.getName();
            }
        }
        return null;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            String alias = words[words.length - 1];
            columns.add(new String[] {words[0], alias});
        }
        List<DynamicObject> records = DataStore.loadAll(entity);
        DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entity);
        List<String> paths = new ArrayList<>();
        for (String[] c : columns) {
            paths.add(c[0]);
        }
        String entry = entryOf(type, paths);
        DynamicObjectType rowType = new DynamicObjectType(entity, false);
        for (String[] c : columns) {
            if (rowType.getProperty(c[1]) == null) {
                rowType.registerSimpleProperty(new DynamicProperty(c[1], "object", null));
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : records) {
            List<DynamicObject> bound = new ArrayList<>();
            if (entry == null) {
                bound.add(null);
            } else {
                bound.addAll(record.getDynamicObjectCollection(entry));
            }
            for (DynamicObject entryRow : bound) {
                if (!matches(record, filters, entry, entryRow)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] c : columns) {
                    row.set(c[1], value(record, c[0], entry, entryRow));
                }
                rows.add(row);
            }
        }
        sort(rows, orderBys);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    public static boolean matches(DynamicObject record, QFilter[] filters, String entry, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record, entry, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Refuses a record the list doesn't offer: one its filters leave out. */
    public static void checkOffered(ListShowParameter list, Object pk) {
        List<QFilter> filters = list.getListFilterParameter().getAllFilters();
        filters.add(new QFilter("id", "=", pk));
        if (query(list.getBillFormId(), "id", filters.toArray(new QFilter[0]), null, 1).isEmpty()) {
            throw new IllegalArgumentException("The list of " + list.getBillFormId() + " doesn't offer the record " + pk);
        }
    }

    /**
     * Sorts the finished result rows by reading each order-by name off them, so unlike a database
     * query it can order only by a name the rows carry as a column, that is, a selected field's
     * alias.
     */
    public static void sort(List<DynamicObject> rows, String orderBys) {
        if (orderBys == null || orderBys.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String orderBy : orderBys.split(",")) {
            String[] words = orderBy.trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(value(a, words[0], null, null), value(b, words[0], null, null));
            next = desc ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        Collections.sort(rows, order);
    }
}
