/*
 * Stand-in for the host platform: a filter on an entity's fields, joined with and/or, evaluated
 * in memory on records (dotted paths reach basedata fields and entry rows: any row may match;
 * YEAR(field) compares a date field's year).
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.host.QueryEngine;

/**
 * The platform turns these filters into SQL for the database; here test walks the nested (and/or,
 * filter) pairs in insertion order, each and narrowing the current group and each or closing it.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the record matches: and binds before or, as in SQL. */
    public boolean test(DynamicObject obj, String boundEntry, DynamicObject boundRow) {
        boolean any = false;
        boolean group = testSelf(obj, boundEntry, boundRow);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj, boundEntry, boundRow);
            if ("and".equals(nest[0])) {
                group = group && next;
            } else {
                any = any || group;
                group = next;
            }
        }
        return any || group;
    }

    private boolean testSelf(DynamicObject obj, String boundEntry, DynamicObject boundRow) {
        if ("1".equals(property) || property == null) {
            // Constant filters: "1 = 1" matches every record, and any other operator acts as
            // not-equal, so "1 != 1" matches none and "1 > 0" matches all.
            return compare(1, value) == 0 == "=".equals(cp);
        }
        boolean year = property.toUpperCase().startsWith("YEAR(") && property.endsWith(")");
        List<Object> found = QueryEngine.values(obj, year ? property.substring(5, property.length() - 1) : property, boundEntry, boundRow);
        if (year) {
            // YEAR(field): the calendar year of a date field
            found.replaceAll(v -> v instanceof Date ? (Object) ((Date) v).toInstant().atZone(java.time.ZoneId.systemDefault()).getYear() : null);
        }
        if (found.isEmpty()) {
            found = Arrays.asList((Object) null);
        }
        for (Object candidate : found) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        // the host keeps an empty reference as 0
        if (actual == null && value instanceof Number) {
            actual = 0L;
        }
        switch (cp) {
            case "=": return compare(actual, value) == 0;
            case "!=": case "<>": return compare(actual, value) != 0;
            case ">": return compare(actual, value) > 0;
            case ">=": return compare(actual, value) >= 0;
            case "<": return compare(actual, value) < 0;
            case "<=": return compare(actual, value) <= 0;
            case "in": return inValues(actual);
            case "not in": return !inValues(actual);
            case "like": return actual != null && like(actual.toString(), String.valueOf(value));
            case "not like": return actual == null || !like(actual.toString(), String.valueOf(value));
            case "is null": return isBlank(actual);
            case "is not null": return !isBlank(actual);
            default: throw new UnsupportedOperationException("Compare operator " + cp);
        }
    }

    private static boolean isBlank(Object actual) {
        // Unlike SQL IS NULL, this also treats an empty text and a zero number other than
        // BigDecimal as blank.
        return actual == null || "".equals(actual) || actual instanceof Number && ((Number) actual).longValue() == 0L && !(actual instanceof BigDecimal);
    }

    private boolean inValues(Object actual) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof long[] ? Arrays.stream((long[]) value).boxed().toList() : Arrays.asList(value);
        for (Object v : values) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return text.matches(regex.toString());
    }

    /** Compares two field values as the database would: numbers by value, dates by time. */
    public static int compare(Object a, Object b) {
        // a date compared with a date text compares the dates
        if (a instanceof Date && b instanceof String) {
            b = DynamicObject.parseDate((String) b);
        } else if (b instanceof Date && a instanceof String) {
            a = DynamicObject.parseDate((String) a);
        }
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        // Numeric texts compare by value, so compare("10", "9") is positive, where a database text
        // column would order "10" first.
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
