/*
 * Lists a message node's declared variables as its output references and checks each entry of its
 * input parameter map against the flow. Both methods cast the held node to MessageAction.
 * Validation reports problems by 1-based row, one newline-terminated line each, and returns an
 * empty string when nothing is wrong.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.utils.StringUtils;

public class MessageNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        List<Var> varList = ((MessageAction) getNode()).getVarList();
        if (varList == null) {
            return Collections.emptyList();
        }
        // Variables with an empty name are skipped, so the list can be shorter than the variable
        // list; order follows the node's variables.
        List<RefrenceParam> refrenceParamList = new ArrayList<RefrenceParam>(varList.size());
        for (Var item : varList) {
            String name = item.getName();
            if (StringUtils.isNotEmpty(name)) {
                refrenceParamList.add(RefrenceParam.create(getNode(), name));
            }
        }
        return refrenceParamList;
    }

    @Override
    public String validateInRefrenceParams() {
        List<VarMapper> varMapperList = ((MessageAction) getNode()).getInParamMap();
        // No mappings means nothing to check.
        if (varMapperList == null || varMapperList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < varMapperList.size(); i++) {
            VarMapper varMapper = varMapperList.get(i);
            RefrenceParamValidateResult result = validateRefrenceParam(varMapper.getOutNodeId(), varMapper.getOutVarName());
            // The result's parameter is only read when the source node exists; otherwise the
            // message shows the value built from the mapper's ids.
            String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
            String sRefrenceDisplayName = sRefrenceValue;
            if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
                sRefrenceValue = result.getRefrenceParam().getParamValue();
                sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
            }
            switch (result.getStatus()) {
                case NODE_NOTEXISTS:
                    // Rows count from 1: the third mapping, at i = 2, is reported as row 3.
                    sb.append(String.format("第%s行的来源(%s)对应的节点已被删除。", i + 1, sRefrenceValue))
                            .append("\n");
                    break;
                case PARAM_NOTEXISTS:
                    sb.append(String.format("第%s行的来源(%s)不存在。", i + 1, sRefrenceDisplayName))
                            .append("\n");
                    break;
                case NODE_NOTPARENT:
                    sb.append(String.format("第%s行的来源(%s)对应的节点不是父节点。", i + 1, sRefrenceDisplayName))
                            .append("\n");
                    break;
            }
        }
        return sb.toString();
    }
}
