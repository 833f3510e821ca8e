/* Stand-in for the host platform: a simple field of an entity, typed by its metadata kind. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String kind;
    private final String defaultValue;
    private DynamicObjectType parent;
    private boolean dbIgnore;

    public DynamicProperty(String name, String kind, String defaultValue) {
        this.name = name;
        this.kind = kind;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata kind: text, combo, amount, decimal, integer, long, boolean, date, basedata, entry, ... */
    public String getKind() {
        return kind;
    }

    /** The metadata default, or null when it has none. */
    protected String getDefaultValue() {
        return defaultValue;
    }

    /** A field of the form's state: the record is stored without it. */
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isNumeric() {
        return "amount".equals(kind) || "decimal".equals(kind) || "price".equals(kind);
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "amount": case "decimal": case "price": return BigDecimal.class;
            case "integer": return Integer.class;
            case "long": case "pk": return Long.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            default: return String.class;
        }
    }

    /** The value a new object holds: the metadata default ("@today": the current date), else zero, false or blank. */
    public Object newValue() {
        if ("date".equals(kind) && "@today".equals(defaultValue)) {
            return new Date();
        }
        return convert(defaultValue);
    }

    /** Turns a stored or given value into this property's type. */
    public Object convert(Object value) {
        switch (kind) {
            case "amount": case "decimal": case "price":
                if (value == null || "".equals(value)) {
                    return BigDecimal.ZERO;
                }
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "long":
                return value == null || "".equals(value) ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "boolean":
                return value == null ? Boolean.FALSE : value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equals(value.toString());
            case "date":
                return value == null || "".equals(value) ? null : value instanceof Date ? value : DynamicObject.parseDate(value.toString());
            case "object":
                return value;
            case "localetext":
                return value == null ? null : new kd.bos.dataentity.entity.OrmLocaleValue(value.toString());
            case "pk":
                return value == null || "".equals(value) ? (Object) 0L : value instanceof Number ? (Object) ((Number) value).longValue()
                    : value.toString().matches("-?\\d+") ? (Object) Long.parseLong(value.toString()) : value;
            default:
                return value == null ? ("text".equals(kind) || "combo".equals(kind) ? "" : null) : value instanceof String ? value : value.toString();
        }
    }
}
