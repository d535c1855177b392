package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the host platform: deletes stored entities by pk, without running operations.
 */
public class DeleteServiceHelper {
    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
