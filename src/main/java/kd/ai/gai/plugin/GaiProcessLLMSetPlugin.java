/*
 * Settings form for an LLM node. The prompt field holds a prompt entity, and the two source fields
 * hold upstream parameter values from the shared list. initData reads the node's prompt id and
 * mappings into those fields. saveDataToFlow writes them back, splitting each source value into a
 * VarMapper; an empty source saves a null mapper.
 */
package kd.ai.gai.plugin;

import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 大模型节点设置插件：提示词、用户输入来源、动态知识库来源
 */
public class GaiProcessLLMSetPlugin extends AbstractGaiProcessSetPlugin {

    private static final String KEY_PROMPT = "prompt";
    // 用户输入来源，为空时取用户输入
    private static final String KEY_USERINPUT = "userinput";
    // 动态知识库来源，为空时没有动态知识库
    private static final String KEY_REPO = "repo";

    @Override
    protected void setComboItem() {
        // Both source dropdowns get the same list of parameters from upstream nodes.
        List<ComboItem> paramItems = getComboItem();
        ((ComboEdit) getControl(KEY_USERINPUT)).setComboItems(paramItems);
        ((ComboEdit) getControl(KEY_REPO)).setComboItems(paramItems);
    }

    @Override
    public void initData() {
        LLMAction action = (LLMAction) getFlow().findActionById(getNodeId());
        if (action == null) {
            return;
        }
        // A prompt id of 0 or below means no prompt was chosen, so the field stays empty.
        if (action.getLlmPromptId() > 0) {
            getModel().setValue(KEY_PROMPT, action.getLlmPromptId());
        }
        getModel().setValue(KEY_USERINPUT, getParamValue(action.getUserInputMapper()));
        getModel().setValue(KEY_REPO, getParamValue(action.getRepoMapper()));
    }

    /**
     * Inverse of toVarMapper: the mapping's node and variable are joined back into the dropdown
     * value, and a missing mapping gives null.
     */
    private static String getParamValue(VarMapper varMapper) {
        return varMapper == null ? null : RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
    }

    /**
     * 下拉值 节点id#参数名 对应的参数映射，未选择时为 null
     */
    private VarMapper toVarMapper(String key) {
        String sourceParam = (String) getModel().getValue(key);
        if (StringUtils.isBlank(sourceParam)) {
            return null;
        }
        // A value built by RefrenceParam.getParamValue from node 3 and gpt_output splits back into
        // 3 and gpt_output. The first part must parse as an int.
        String[] arr = sourceParam.split(RefrenceParam.SEPARATOR);
        VarMapper varMapper = new VarMapper();
        varMapper.setOutNodeId(Integer.parseInt(arr[0]));
        varMapper.setOutVarName(arr[1]);
        return varMapper;
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId) {
        // 未选择提示词由运行时提示，来源参数由引用校验检查
        return passValidateInfo(nodeId);
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // Expects the node to be present in the given flow.
        LLMAction action = (LLMAction) flow.findActionById(getNodeId());
        DynamicObject prompt = (DynamicObject) getModel().getValue(KEY_PROMPT);
        // With no prompt selected, 0 is stored, which initData reads back as no prompt; otherwise
        // the primary key is cast to Long.
        action.setLlmPromptId(prompt == null ? 0 : (Long) prompt.getPkValue());
        action.setUserInputMapper(toVarMapper(KEY_USERINPUT));
        action.setRepoMapper(toVarMapper(KEY_REPO));
    }
}
