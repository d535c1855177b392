/*
 * Holds its rows in a list, so each call to iterator walks them again from the start and the set
 * can be read any number of times; the platform's DataSet is read once, and copy() is needed
 * before a second pass.
 */
package host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Stand-in for the host platform: a data set held in memory. Its SQL is one select over its own rows: columns,
 * "col as name", count(1) / count(col) / min / max / sum "as name", an optional group by (a trailing word after
 * the last column is taken as an alias and dropped) and an optional order by.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class RowSet implements DataSet {
    private static final Pattern SELECT = Pattern.compile("\\s*select\\s+(.+?)(?:\\s+group\\s+by\\s+(.+?))?"
            + "(?:\\s+order\\s+by\\s+(.+?))?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern AGGREGATE = Pattern.compile("(count|min|max|sum)\\((.+)\\)", Pattern.CASE_INSENSITIVE);
    private final List<String> columns;
    private final List<Map<String, Object>> rows;

    public RowSet(List<String> columns, List<Map<String, Object>> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        Field[] fields = new Field[columns.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i));
        }
        return new RowMeta(fields);
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Map<String, Object>> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                Map<String, Object> row = it.next();
                return row::get;
            }
        };
    }

    @Override
    public DataSet executeSql(String sql) {
        Matcher select = SELECT.matcher(sql);
        if (!select.matches()) {
            throw new IllegalArgumentException("SQL shape not supported: " + sql);
        }
        List<String[]> items = new ArrayList<>();
        for (String item : select.group(1).split(",")) {
            String[] words = item.trim().split("(?i)\\s+as\\s+");
            items.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
        }
        List<String> keys = new ArrayList<>();
        if (select.group(2) != null) {
            for (String column : select.group(2).split(",")) {
                keys.add(column.trim().split("\\s+")[0]);
            }
        }
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            List<Object> key = new ArrayList<>();
            keys.forEach(column -> key.add(row.get(column)));
            groups.computeIfAbsent(select.group(2) == null ? java.util.Collections.singletonList(row) : key,
                    k -> new ArrayList<>()).add(row);
        }
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(item[1]));
        List<Map<String, Object>> result = new ArrayList<>();
        for (List<Map<String, Object>> group : groups.values()) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String[] item : items) {
                Matcher aggregate = AGGREGATE.matcher(item[0]);
                out.put(item[1], aggregate.matches() ? aggregate(aggregate.group(1).toLowerCase(),
                        aggregate.group(2).trim(), group) : group.get(0).get(item[0]));
            }
            result.add(out);
        }
        RowSet set = new RowSet(names, result);
        return select.group(3) == null ? set : set.orderBy(select.group(3).split(","));
    }

    private static Object aggregate(String function, String column, List<Map<String, Object>> group) {
        if (function.equals("count")) {
            return (int) group.stream().filter(row -> column.equals("1") || row.get(column) != null).count();
        }
        Object result = null;
        for (Map<String, Object> row : group) {
            Object value = row.get(column);
            if (value == null) {
                continue;
            }
            if (function.equals("sum")) {
                result = result == null ? value : new java.math.BigDecimal(result.toString()).add(new java.math.BigDecimal(value.toString()));
            } else {
                int order = result == null ? 0 : ((Comparable) value).compareTo(result);
                if (result == null || (function.equals("min") ? order < 0 : order > 0)) {
                    result = value;
                }
            }
        }
        return result;
    }

    @Override
    public DataSet orderBy(String[] orderBys) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        sorted.sort(Store.order(orderBys, Map::get));
        return new RowSet(columns, sorted);
    }

    @Override
    public DataSet copy() {
        return new RowSet(columns, new ArrayList<>(rows));
    }

    @Override
    public int count(String column, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        Set<Object> values = new HashSet<>();
        rows.forEach(row -> values.add(row.get(column)));
        return values.size();
    }
}
