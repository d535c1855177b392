/*
 * Handles references for custom-operation nodes, whose node is a JavaPluginAction. The outputs are
 * the named rows of the operation's "output" entry. These are taken from the node's editor config
 * data if it deserializes, and otherwise loaded from the gai_operation entity by action ID.
 * Validation checks each input mapping through validateRefrenceParam and builds a message of
 * failures, one line per failing row, each tagged with its 1-based row number.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 自定义操作节点
 */
public class CusOptionNodeRefrence extends AbstractNodeRefrence {
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_OUTPUT_NAME = "output_name";
    protected static final String KEY_OUTPUT_TYPE = "output_type";


    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        // The node must be a JavaPluginAction, or the cast throws a ClassCastException.
        long actionId = ((JavaPluginAction) getNode()).getActionId();

        DynamicObject operation = null;
        NodeConfigData nodeConfigData = getModelService().getNodeDataManager().get(getNode().getId());
        // Config data held by the editor takes precedence over the stored operation.
        if (nodeConfigData != null && nodeConfigData.deSerializeData() != null) {
            operation = nodeConfigData.deSerializeData();
        } else if (actionId > 0) {
            // 获取自定义的操作
            operation = BusinessDataServiceHelper.loadSingleFromCache(actionId, ENTITY_OPERATION);

        }
        DynamicObjectCollection outEntry = operation == null ? null : operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
        // With no operation, such as an action ID of zero and no config data, or with no output
        // entry, the node offers no outputs.
        if (outEntry == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> refrenceParamList = new ArrayList<>(outEntry.size());
        for (DynamicObject out : outEntry) {
            String name = out.getString(KEY_OUTPUT_NAME);
            // Rows with an empty name are skipped, so the list can be shorter than the entry.
            if (StringUtils.isNotEmpty(name)) {
                RefrenceParam param = RefrenceParam.create(getNode(), name);
                param.setParamType(out.getString(KEY_OUTPUT_TYPE));
                refrenceParamList.add(param);
            }
        }
        return refrenceParamList;
    }

    @Override
    public String validateInRefrenceParams() {
        // 获取节点的输入参数映射
        List<VarMapper> varMapperList = ((JavaPluginAction) getNode()).getInParamMap();
        // No mappings means nothing to check, and the empty string signals a pass.
        if (varMapperList == null || varMapperList.isEmpty()) {
            return "";
        }
        // 判断每个参数是否校验通过
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < varMapperList.size(); i++) {
            VarMapper varMapper = varMapperList.get(i);
            RefrenceParamValidateResult result = validateRefrenceParam(varMapper.getOutNodeId(), varMapper.getOutVarName());

            // Fallback text is built from the mapping's raw node ID and name, because a deleted
            // node leaves the result without a RefrenceParam.
            String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
            String sRefrenceDisplayName = sRefrenceValue;
            // The param's own value and display name are used only when the node still exists.
            if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
                sRefrenceValue = result.getRefrenceParam().getParamValue();
                sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
            }

            // PASS falls to default and appends nothing, so an empty result means every mapping
            // passed. The row shown is i + 1; the third mapping, for example, is reported as row
            // 3.
            switch (result.getStatus()) {
                case NODE_NOTEXISTS:
                    sb.append(String.format("第%s行，参数名(%s)的来源参数(%s)对应的节点已被删除。", i + 1, varMapper.getInVarName(), sRefrenceValue));
                    sb.append("\n");
                    break;
                case PARAM_NOTEXISTS:
                    sb.append(String.format("第%s行，参数名(%s)的来源参数(%s)不存在。", i + 1, varMapper.getInVarName(), sRefrenceDisplayName));
                    sb.append("\n");
                    break;
                case NODE_NOTPARENT:
                    sb.append(String.format("第%s行，参数名(%s)的来源参数(%s)对应的节点不是父节点。", i + 1, varMapper.getInVarName(), sRefrenceDisplayName));
                    sb.append("\n");
                    break;
                default:
                    break;
            }
        }
        // Each failure ends with "\n", so a non-empty result ends with a newline.
        return sb.toString();
    }
}
