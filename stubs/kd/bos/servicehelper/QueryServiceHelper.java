/*
 * Answers queries from the in-memory store as flat rows of the selected fields. A null pk never
 * exists. queryDataSet copies each row into a row set whose columns are the result type's field
 * names.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.RowSet;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: queries that return flat rows of the selected fields.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, Object pk) {
        return pk != null && Store.load(entity, pk) != null;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, "id", filters, null).isEmpty();
    }

    /** The same rows as a data set, its columns named as selected. */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection found = Store.query(entity, selectFields, filters, orderBy);
        List<String> columns = new ArrayList<>(found.getDynamicObjectType().getFields().keySet());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject object : found) {
            Map<String, Object> row = new LinkedHashMap<>();
            columns.forEach(column -> row.put(column, object.get(column)));
            rows.add(row);
        }
        return new RowSet(columns, rows);
    }
}
