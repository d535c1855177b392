package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: queries that return flat rows of the selected fields.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.query(entity, selectFields, filters, orderBy);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, selectFields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
