/*
 * Stand-in for the host platform: a data entity that holds its values by property. A basedata
 * field holds the referenced record, loaded from the store when first read; "x_id" reads its id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.DataStore;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                values.put(property.getName(), new DynamicObjectCollection(
                    ((EntryProp) property).getDynamicCollectionItemPropertyType(), this));
            } else if (property instanceof BasedataProp) {
                set(property.getName(), ((BasedataProp) property).newValue());
            } else if (property instanceof DynamicProperty) {
                values.put(property.getName(), ((DynamicProperty) property).newValue());
            }
        }
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** A reference to a record that is loaded when the field is first read. */
    private static final class Ref {
        final Object id;

        Ref(Object id) {
            this.id = id;
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                DynamicObject ref = (DynamicObject) get(name.substring(0, name.length() - 3));
                return ref == null ? 0L : ref.getPkValue();
            }
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        }
        Object value = values.get(name);
        if (value instanceof Ref) {
            value = DataStore.loadReference(((BasedataProp) property).getBaseEntityId(), ((Ref) value).id);
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("The entity " + type.getName() + " has no property " + name);
        }
        if (property instanceof BasedataProp) {
            values.put(name, value == null || value instanceof DynamicObject ? value : isEmptyId(value) ? null : new Ref(value));
        } else if (property instanceof EntryProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(name);
            if (value != rows) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else if (property instanceof DynamicProperty) {
            values.put(name, ((DynamicProperty) property).convert(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value));
        } else {
            values.put(name, value);
        }
    }

    public static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || "0".equals(id.toString());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public LocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || "".equals(value) ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value == null || value instanceof Date ? (Date) value : parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** Objects of one type with the same non-empty primary key are one record; one without a key is only itself. */
    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof DynamicObject && hasPrimaryKey() && ((DynamicObject) obj).hasPrimaryKey()
            && type.getName().equals(((DynamicObject) obj).type.getName()) && getPkValue().equals(((DynamicObject) obj).getPkValue());
    }

    @Override
    public int hashCode() {
        return hasPrimaryKey() ? Objects.hash(type.getName(), getPkValue()) : System.identityHashCode(this);
    }

    /** Whether its type has the primary key (query rows have none) and it holds one. */
    private boolean hasPrimaryKey() {
        IDataEntityProperty id = type.getProperty("id");
        return id instanceof DynamicProperty && "pk".equals(((DynamicProperty) id).getKind()) && !isEmptyId(getPkValue());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
