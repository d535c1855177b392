package kd.bos.servicehelper;

import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads whole stored entities (all their fields, whatever is selected).
 */
public class BusinessDataServiceHelper {
    /** The first stored object that meets the filters, or null. */
    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = Store.find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }
}
