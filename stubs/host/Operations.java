package host;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Stand-in for the host platform: runs an entity's operation on the server: the operation plug-ins the metadata
 * names, then, on the entities they let through, what the operation's type does: save stores them (a new one of an
 * entity with a code rule, {"codeRule": field}, first gets that field's number from the rule), delete removes them,
 * statusconvert loads their stored records (the page's unsaved data stays out; one not stored is refused), sets the
 * field to its value ({"field", "value"}) and stores them.
 */
public final class Operations {
    private Operations() {
    }

    public static OperationResult execute(String entityId, String operationKey, List<DynamicObject> objects, OperateOption option) {
        JSONObject operation = Metadata.get(entityId).operation(operationKey);
        String type = operation.getString("type");
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (operation.containsKey("plugins")) {
            for (String className : operation.getJSONArray("plugins").toJavaList(String.class)) {
                AbstractOperationServicePlugIn plugin = Host.create(className);
                plugin.setContext(result, option == null ? OperateOption.create() : option);
                plugins.add(plugin);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            DynamicObject object = "statusconvert".equals(type) ? Store.load(entityId, objects.get(i).getPkValue()) : objects.get(i);
            if (object == null) {
                result.addErrorInfo(new ValidationErrorInfo("", objects.get(i).getPkValue(), i, 0, operationKey, operationKey,
                        "数据不存在，请先保存。", ErrorLevel.Error));
                continue;
            }
            rows.add(new ExtendedDataEntity(object, i));
        }
        BeforeOperationArgs before = new BeforeOperationArgs(rows);
        plugins.forEach(plugin -> plugin.beforeExecuteOperationTransaction(before));
        if (!before.cancel) {
            DynamicObject[] passed = new DynamicObject[rows.size()];
            for (int i = 0; i < passed.length; i++) {
                passed[i] = rows.get(i).getDataEntity();
                if ("statusconvert".equals(type)) {
                    passed[i].set(operation.getString("field"), operation.getString("value"));
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(passed);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
            for (DynamicObject object : passed) {
                String numberField = Metadata.get(entityId).json.getString("codeRule");
                if ("save".equals(type) && numberField != null && object.getLong("id") == 0L) {
                    object.set(numberField, CodeRuleServiceHelper.getNumber(CodeRuleServiceHelper.getCodeRule(entityId, object, null), object));
                }
                if ("save".equals(type) || "statusconvert".equals(type)) {
                    Store.save(object);
                } else if ("delete".equals(type)) {
                    Store.delete(entityId, object.getPkValue());
                }
                result.getSuccessPkIds().add(object.getPkValue());
            }
        }
        result.setSuccess(!before.cancel && result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
