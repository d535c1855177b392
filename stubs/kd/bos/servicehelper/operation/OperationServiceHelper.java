package kd.bos.servicehelper.operation;

import java.util.Arrays;

import host.Operations;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform: runs an entity's operation on entities, with its operation plug-ins.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityId, DynamicObject[] objects, OperateOption option) {
        return Operations.execute(entityId, operationKey, Arrays.asList(objects), option);
    }
}
