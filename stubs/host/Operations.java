package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Stand-in for the host platform: runs an entity's operation on the server: the operation plug-ins the metadata
 * names, then, on the entities they let through, what the operation's type does to the store (save, delete).
 */
final class Operations {
    private Operations() {
    }

    static OperationResult execute(Metadata meta, String operationKey, List<DynamicObject> objects) {
        JSONObject operation = meta.operation(operationKey);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (operation.containsKey("plugins")) {
            for (String className : operation.getJSONArray("plugins").toJavaList(String.class)) {
                try {
                    AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(className).newInstance();
                    plugin.setOperationResult(result);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            rows.add(new ExtendedDataEntity(objects.get(i), i));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(rows);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
        if (!before.cancel) {
            for (ExtendedDataEntity row : rows) {
                DynamicObject object = row.getDataEntity();
                if ("save".equals(operation.getString("type"))) {
                    Store.save(object);
                } else if ("delete".equals(operation.getString("type"))) {
                    Store.delete(meta.id, object.getPkValue());
                }
                result.getSuccessPkIds().add(object.getPkValue());
            }
        }
        result.setSuccess(!before.cancel && result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
