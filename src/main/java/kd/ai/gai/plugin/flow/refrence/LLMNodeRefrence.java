/*
 * Describes an LLM flow node's references: its outputs come from the output-variable rows of the
 * prompt record the node points at, and its inputs are the user-input and dynamic knowledge-base
 * mappings stored on the node. Both methods cast the node from getNode to LLMAction, so they only
 * work when the held node is an LLMAction. Validation gathers one newline-terminated message line
 * for each broken mapping.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LLMNodeRefrence extends AbstractNodeRefrence {

    /**
     * Entity that holds the prompt record whose id the LLM node stores.
     */
    private static final String ENTITY_SERVICEINFO = "gai_prompt";

    /**
     * Entry collection on the prompt record; each row carries an output variable name in its
     * out_var field.
     */
    private static final String KEY_ENTRYENTITY_OUTVARCONFIG = "out_var_configs";

    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        // A non-positive id means no prompt is selected, so the node offers no outputs.
        long promptId = ((LLMAction) getNode()).getLlmPromptId();
        if (promptId <= 0) {
            return Collections.emptyList();
        }
        // Loaded through the cache; a missing record, or a record without the entry collection,
        // also yields an empty list.
        DynamicObject serviceInfo = BusinessDataServiceHelper.loadSingleFromCache(promptId, ENTITY_SERVICEINFO);
        DynamicObjectCollection outVarConfig = serviceInfo == null ? null : serviceInfo.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTVARCONFIG);
        if (outVarConfig == null) {
            return Collections.emptyList();
        }
        // Sized to the row count, but rows with a blank out_var are skipped, so the result may be
        // shorter; each kept name becomes a parameter owned by this node, in row order.
        List<RefrenceParam> refrenceParamList = new ArrayList<RefrenceParam>(outVarConfig.size());
        for (DynamicObject item : outVarConfig) {
            String name = item.getString("out_var");
            if (StringUtils.isNotEmpty(name)) {
                refrenceParamList.add(RefrenceParam.create(getNode(), name));
            }
        }
        return refrenceParamList;
    }

    @Override
    public String validateInRefrenceParams() {
        VarMapper varMapper = ((LLMAction) getNode()).getUserInputMapper();
        VarMapper varRepoMapper = ((LLMAction) getNode()).getRepoMapper();

        // Collects messages from both checks; an empty result means each mapping either resolved
        // or is unset.
        StringBuilder sb = new StringBuilder();

        if (varMapper != null) {
            // The fallback value is built from the mapper's own node id and variable name; the
            // result's parameter is read only when the source node still exists, so a deleted node
            // is reported with that raw value while other failures show the parameter's display
            // name.
            RefrenceParamValidateResult result = validateRefrenceParam(varMapper.getOutNodeId(), varMapper.getOutVarName());
            String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
            String sRefrenceDisplayName = sRefrenceValue;
            if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
                sRefrenceValue = result.getRefrenceParam().getParamValue();
                sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
            }
            // PASS has no case here and adds nothing.
            switch (result.getStatus()) {
                case NODE_NOTEXISTS:
                    sb.append(String.format("用户输入来源(%s)对应的节点已被删除。", sRefrenceValue))
                            .append("\n");
                    break;
                case PARAM_NOTEXISTS:
                    sb.append(String.format("用户输入来源(%s)不存在。", sRefrenceDisplayName))
                            .append("\n");
                    break;
                case NODE_NOTPARENT:
                    sb.append(String.format("用户输入来源(%s)对应的节点不是父节点。", sRefrenceDisplayName))
                            .append("\n");
                    break;
            }
        }

        // Same check for the dynamic knowledge-base mapping; with both mappings broken, e.g. a
        // deleted user-input node and a missing knowledge-base parameter, the result holds two
        // lines, user input first.
        if (varRepoMapper != null) {
            RefrenceParamValidateResult result = validateRefrenceParam(varRepoMapper.getOutNodeId(), varRepoMapper.getOutVarName());
            String sRefrenceValue = RefrenceParam.getParamValue(varRepoMapper.getOutNodeId(), varRepoMapper.getOutVarName());
            String sRefrenceDisplayName = sRefrenceValue;
            if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
                sRefrenceValue = result.getRefrenceParam().getParamValue();
                sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
            }
            switch (result.getStatus()) {
                case NODE_NOTEXISTS:
                    sb.append(String.format("动态知识库(%s)对应的节点已被删除。", sRefrenceValue))
                            .append("\n");
                    break;
                case PARAM_NOTEXISTS:
                    sb.append(String.format("动态知识库(%s)不存在。", sRefrenceDisplayName))
                            .append("\n");
                    break;
                case NODE_NOTPARENT:
                    sb.append(String.format("动态知识库(%s)对应的节点不是父节点。", sRefrenceDisplayName))
                            .append("\n");
                    break;
            }
        }
        return sb.toString();
    }
}
