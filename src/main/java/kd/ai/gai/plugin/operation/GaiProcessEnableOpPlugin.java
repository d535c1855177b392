/*
 * Keeps each process's publish flag in step with its enable state during the operation:
 * onPreparePropertys loads both fields, then beginOperationTransaction sets publish to true
 * exactly where enable reads "1" and false otherwise.
 */
package kd.ai.gai.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class GaiProcessEnableOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 流程发布字段
     */
    private static final String KEY_PUBLISH = "publish";

    /**
     * Without these keys the data entities would not carry the fields read and written below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 需要引用enable字段，根据enable取值设置publish字段
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add(KEY_PUBLISH);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 批量流程处理
        DynamicObject[] dObjProcesses = e.getDataEntities();
        for (DynamicObject dynamicObject : dObjProcesses) {
            boolean bEnable = dynamicObject.getString("enable").equals("1");
            dynamicObject.set(KEY_PUBLISH, bEnable);
        }
    }
}
