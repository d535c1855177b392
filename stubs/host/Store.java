package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: the database: entities held in memory by entity id and pk, copied in and out,
 * ids from one sequence, and the SQL shapes the code gives run on the same data ("update T set c=?, ... where
 * c=? and c!=? ...", "delete [from] T where c=? ..."): the metadata names each entity's and entry's table, a column
 * is "f" + the field key without underscores, fid the pk (in an entry's table the parent's) and fentryid a row's.
 * Background tasks use it too, so its data is read and written under one lock.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class Store {
    private static final Map<String, Map<Long, DynamicObject>> DATA = new HashMap<>();
    private static final Pattern UPDATE = Pattern.compile("\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern DELETE = Pattern.compile("\\s*delete\\s+(?:from\\s+)?(\\w+)\\s+where\\s+(.+)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern CONDITION = Pattern.compile("(\\w+)\\s*(=|!=|<>)\\s*\\?");
    /** Ids in the platform's range, far above the int range, as its DB.genLongId and saves give them. */
    private static long idSeq = 2000000000000000000L;

    private Store() {
    }

    static synchronized void reset() {
        DATA.clear();
    }

    public static synchronized long nextId() {
        return ++idSeq;
    }

    static long pk(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString().trim());
    }

    static DynamicObject copy(DynamicObject object) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(object));
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Saves a copy of the object, giving it and its entry rows ids where they have none. */
    public static synchronized void save(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        for (Field field : object.getDynamicObjectType().getFields().values()) {
            if (field.entryType != null) {
                for (DynamicObject row : object.getDynamicObjectCollection(field.getName())) {
                    if (row.getLong("id") == 0L) {
                        row.set("id", nextId());
                    }
                }
            }
        }
        table(object.getDynamicObjectType().getName()).put(object.getLong("id"), copy(object));
    }

    /** A copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        DynamicObject object = table(entity).get(pk(pk));
        return object == null ? null : copy(object);
    }

    /** Copies of the stored objects that meet all the filters, in the order they were first stored. */
    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject object : table(entity).values()) {
            boolean meets = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                meets = meets && (filter == null || filter.test(object));
            }
            if (meets) {
                found.add(copy(object));
            }
        }
        return found;
    }

    /**
     * Query rows: the selected fields ("a,b.c") of the objects that meet the filters, sorted by the order ("a,b
     * desc"); a path through an entry gives a row for each of its rows, a referenced object its id.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = find(entity, filters, orderBy);
        String[] names = fields.trim().split("\\s*,\\s*");
        DynamicObjectType rowType = new DynamicObjectType(entity);
        String entry = null;
        for (String name : names) {
            rowType.getFields().put(name, new Field(name, "object", null, null));
            Field first = Metadata.get(entity).type.getProperty(name.split("\\.")[0]);
            entry = first != null && first.entryType != null ? first.getName() : entry;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject object : found) {
            List<DynamicObject> sources = new ArrayList<>();
            if (entry == null) {
                sources.add(null);
            } else {
                sources.addAll(object.getDynamicObjectCollection(entry));
            }
            for (DynamicObject source : sources) {
                DynamicObject row = new DynamicObject(rowType);
                for (String name : names) {
                    Object value = object;
                    for (String step : name.split("\\.")) {
                        value = step.equals(entry) ? source : value == null ? null : ((DynamicObject) value).get(step);
                    }
                    row.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The objects that meet the filters, sorted by the order ("a, b desc"). */
    public static List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = find(entity, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(order(orderBy.trim().split("\\s*,\\s*"), DynamicObject::get));
        }
        return found;
    }

    /** The order of "column [asc|desc]" items, nulls first, a row's column read by the getter. */
    static <T> Comparator<T> order(String[] items, BiFunction<T, String, Object> getter) {
        Comparator<T> order = null;
        for (String item : items) {
            String[] words = item.trim().split("\\s+");
            Comparator<T> next = Comparator.comparing(row -> (Comparable) getter.apply(row, words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            next = words.length > 1 && words[1].equalsIgnoreCase("desc") ? next.reversed() : next;
            order = order == null ? next : order.thenComparing(next);
        }
        return order;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return table(entity).remove(pk(pk)) != null;
    }

    /** Runs an update or delete statement of the given shapes; returns the rows it touched. */
    public static synchronized int execute(String sql, Object[] params) {
        Matcher update = UPDATE.matcher(sql);
        Matcher delete = DELETE.matcher(sql);
        boolean isUpdate = update.matches();
        if (!isUpdate && !delete.matches()) {
            throw new IllegalArgumentException("SQL shape not supported: " + sql);
        }
        Matcher statement = isUpdate ? update : delete;
        String[] target = Metadata.byTable(statement.group(1));
        List<String> sets = new ArrayList<>();
        if (isUpdate) {
            for (String set : update.group(2).split(",")) {
                sets.add(set.split("=")[0].trim());
            }
        }
        List<String[]> conditions = new ArrayList<>();
        Matcher condition = CONDITION.matcher(statement.group(isUpdate ? 3 : 2));
        while (condition.find()) {
            conditions.add(new String[]{condition.group(1), condition.group(2)});
        }
        int count = 0;
        for (DynamicObject parent : new ArrayList<>(table(target[0]).values())) {
            List<DynamicObject> rows = new ArrayList<>();
            if (target[1] == null) {
                rows.add(parent);
            } else {
                rows.addAll(parent.getDynamicObjectCollection(target[1]));
            }
            for (DynamicObject row : rows) {
                if (!meets(row, parent, conditions, params, sets.size())) {
                    continue;
                }
                count++;
                if (!isUpdate && target[1] == null) {
                    delete(target[0], parent.getPkValue());
                } else if (!isUpdate) {
                    parent.getDynamicObjectCollection(target[1]).remove(row);
                } else {
                    for (int i = 0; i < sets.size(); i++) {
                        row.set(key(row, parent, sets.get(i)), params[i]);
                    }
                }
            }
        }
        return count;
    }

    private static boolean meets(DynamicObject row, DynamicObject parent, List<String[]> conditions,
            Object[] params, int first) {
        for (int i = 0; i < conditions.size(); i++) {
            String column = conditions.get(i)[0];
            Object value = row == parent || !"fid".equalsIgnoreCase(column) ? row.get(key(row, parent, column))
                    : parent.getPkValue();
            Object param = params[first + i];
            boolean equal = value == null ? param == null
                    : param != null && (value instanceof Number && param instanceof Number
                    ? ((Number) value).longValue() == ((Number) param).longValue() : value.toString().equals(param.toString()));
            if (equal != "=".equals(conditions.get(i)[1])) {
                return false;
            }
        }
        return true;
    }

    /** The field a column names on a row. */
    private static String key(DynamicObject row, DynamicObject parent, String column) {
        String name = column.toLowerCase();
        if (name.equals("fid") && row == parent || name.equals("fentryid")) {
            return "id";
        }
        for (String key : row.getDynamicObjectType().getFields().keySet()) {
            if (("f" + key.replace("_", "")).equals(name)) {
                return key;
            }
        }
        throw new IllegalArgumentException("no field for column " + column + " in " + row.getDynamicObjectType().getName());
    }
}
