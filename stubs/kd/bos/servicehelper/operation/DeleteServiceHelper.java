package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: deletes stored entities by pk or by filters, without running operations.
 */
public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : Store.find(entity, filters)) {
            count += Store.delete(entity, object.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
