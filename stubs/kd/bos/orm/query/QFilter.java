package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Stand-in for the host platform: a query condition "property operator value", joined with others by and / or,
 * evaluated in memory on data entities. A dotted property goes through referenced objects and entry rows (it holds
 * when any row matches); a referenced object compares by its id. Operators: = != &lt;&gt; &lt; &lt;= &gt; &gt;=
 * in, not in, like (% and _).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether the object meets this filter and its nested ones, taken left to right. */
    public boolean test(DynamicObject object) {
        boolean result = values(object, property.split("\\."), 0).stream().anyMatch(this::compare);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(object);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static List<Object> values(Object object, String[] path, int index) {
        List<Object> values = new ArrayList<>();
        if (index == path.length) {
            values.add(object instanceof DynamicObject ? ((DynamicObject) object).getPkValue() : object);
        } else if (object instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) object) {
                values.addAll(values(row, path, index));
            }
        } else if (object instanceof DynamicObject) {
            values.addAll(values(((DynamicObject) object).get(path[index]), path, index + 1));
        } else if (object == null && index > 0) {
            values.add(null);
        }
        return values;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return items().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> same(actual, item));
            case "like":
                return actual != null && actual.toString().matches(value.toString()
                        .replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace("_", "."));
            default:
                int order = order(actual, value);
                return actual != null && (cp.equals("<") ? order < 0 : cp.equals("<=") ? order <= 0
                        : cp.equals(">") ? order > 0 : order >= 0);
        }
    }

    private Collection<?> items() {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
    }

    /** Equal as the database would take them: numbers by value, anything else by its text. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return order(a, b) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        return a.toString().compareTo(b.toString());
    }
}
