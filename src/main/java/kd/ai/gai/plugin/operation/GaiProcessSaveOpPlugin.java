/*
 * Runs inside the save transaction of a process record to store the flow designer's custom
 * operations together with the flow. Only when the option carries flowdesignersave does it delete
 * the listed gai_operation records and decode the Base64 flow field. It then saves each serialized
 * operation keyed by an existing node id and writes the saved key into that node's
 * JavaPluginAction. Finally it ensures the record has an id, stamps it on the flow and encodes the
 * flow back into the field. A failed operation save throws, aborting the whole save.
 */
package kd.ai.gai.plugin.operation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class GaiProcessSaveOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(GaiProcessSaveOpPlugin.class);

    /**
     * 流程配置字段key
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    /**
     * 自定义操作entitiy名
     */
    private static final String GAI_OPERATION = "gai_operation";

    /**
     * 输入参数
     */
    private static final String KEY_ENTRYENTITY_INPUT = "input";

    /**
     * 输出参数
     */
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    /**
     * 参数类型
     */
    private static final String KEY_INPUT_TYPE = "input_type";

    /**
     * 参数名称
     */
    private static final String KEY_INPUT_NAME = "input_name";

    /**
     * 参数描述
     */
    private static final String KEY_INPUT_DESC = "input_desc";

    /**
     * 是否必填
     */
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";

    /**
     * 来源参数
     */
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    /**
     * 分割符
     */
    private static final String SEPARATOR = "#";

    /**
     * 获取操作结果错误消息
     */
    public String getOperationResultMessage(OperationResult opResult) {
        // Starts with the overall message and appends each error or validation message on its own
        // line, so a result with two validation errors yields three lines.
        StringBuilder sbMessage = new StringBuilder();
        sbMessage.append(opResult.getMessage());
        List<IOperateInfo> operateInfos = opResult.getAllErrorOrValidateInfo();
        for (IOperateInfo info : operateInfos) {
            sbMessage.append('\n');
            sbMessage.append(info.getMessage());
        }
        return sbMessage.toString();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The flow field must be loaded because it is both read and rewritten during the
        // transaction.
        e.getFieldKeys().add(KEY_PROCESS_FLOWSTR);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 获取操作参数
        OperateOption operateOption = getOption();
        // 校验保存标识参数,有则进行自定义操作的保存和删除
        if (!operateOption.containsVariable("flowdesignersave")) {
            // Saves that do not come from the designer leave the flow field and custom operations
            // untouched.
            return;
        }
        List<Long> listToDeleteCustomOperationPkIds = new ArrayList<>(10);
        // 需要删除的自定义操作
        String sToDelete = operateOption.getVariableValue("CustomOperationListToDelete");
        if (StringUtils.isNotEmpty(sToDelete)) {
            // Expected as a JSON array of numbers, for example [101,102], converted to Long
            // primary keys.
            listToDeleteCustomOperationPkIds = JSON.parseArray(sToDelete).toJavaList(Long.class);
        }

        // 删除自定义操作
        if (!listToDeleteCustomOperationPkIds.isEmpty()) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(GAI_OPERATION), listToDeleteCustomOperationPkIds.toArray());
        }
        // 流程实体，其他数据禁止修改
        DynamicObject dObjProcess = e.getDataEntities()[0];
        // 保存包含自定义操作数据的流程配置字段
        Flow flow = null;
        // Only the first data entity is handled, so in a batch only one record's flow is
        // processed.
        String flowStr = dObjProcess.get(KEY_PROCESS_FLOWSTR).toString();
        if (StringUtils.isNotBlank(flowStr)) {
            flow = JsonUtil.fromBase64String(flowStr);
        }
        // With an empty flow field the deletions above have already run, but no operations are
        // saved and the field is not rewritten.
        if (flow == null) {
            return;
        }

        // 保存自定义操作,itemId为JavaPluginAction流向节点id,ActionId值为GAI_OPERATION主键
        Map<String, String> mapToSaveCusOperationData = new HashMap<>();
        String sToSave = operateOption.getVariableValue("CustomOperationDataToSave");
        if (StringUtils.isNotEmpty(sToSave)) {
            // Expected as a JSON object mapping node id strings, such as "5", to Base64-serialized
            // gai_operation objects.
            mapToSaveCusOperationData = JSON.parseObject(sToSave, new TypeReference<Map<String, String>>() { });
        }
        for (Map.Entry<String, String> entry : mapToSaveCusOperationData.entrySet()) {
            // Entries whose node id is no longer in the flow are skipped, so operations of removed
            // nodes are not saved.
            int nodeId = Integer.parseInt(entry.getKey());
            // 判断节点是否存在
            if (flow.isExistsNode(nodeId)) {
                // 新增/修改的自定义操作
                DynamicObject dObjCusOperation = (DynamicObject) SerializationUtils.deSerializeFromBase64(entry.getValue());
                // 保存自定义操作后更新JavaPluginAction的ActionId
                OperationResult result = OperationServiceHelper.executeOperate("save", GAI_OPERATION, new DynamicObject[] { dObjCusOperation }, OperateOption.create());
                if (!result.isSuccess()) {
                    // 保存失败抛出异常，中断业务操作
                    throw new KDBizException(getOperationResultMessage(result));
                }
                // The node's action must be a JavaPluginAction; the first successful primary key
                // of the save becomes its action id, linking the flow node to the stored
                // operation.
                JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
                pluginAction.setActionId(Long.parseLong(result.getSuccessPkIds().get(0).toString()));
            }
        }

        // 保存流向配置。id为空或0L时生成新id
        Object id = dObjProcess.getPkValue();
        // A new record has no key yet, so one is generated and set before the flow takes the same
        // id.
        if (id == null || (Long) id == 0L) {
            id = DB.genGlobalLongId();
            dObjProcess.set("id", id);
        }
        flow.setId((Long) id);
        // Written back to the entity so the updated action ids and the flow id are persisted by
        // the ongoing save.
        dObjProcess.set(KEY_PROCESS_FLOWSTR, JsonUtil.toBase64String(flow));
    }
}
