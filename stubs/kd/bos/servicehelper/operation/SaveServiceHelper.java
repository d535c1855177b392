package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: writes entities to the store without running operations.
 */
public class SaveServiceHelper {
    public static void update(DynamicObject object) {
        Store.save(object);
    }
}
