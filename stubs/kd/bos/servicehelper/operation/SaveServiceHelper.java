/*
 * Writes objects straight to the store, or runs the named operation with its plug-ins.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Operations;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform: writes entities to the store, directly or through an operation.
 */
public class SaveServiceHelper {
    public static void update(DynamicObject object) {
        Store.save(object);
    }

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(object);
        }
        return objects;
    }

    public static OperationResult saveOperate(String operationKey, String entityId, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(entityId, operationKey, Arrays.asList(objects), option);
    }
}
