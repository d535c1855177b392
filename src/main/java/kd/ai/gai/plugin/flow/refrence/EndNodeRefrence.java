/*
 * Validates end nodes. Their output mappings act as inputs referencing upstream parameters, and
 * each one is checked through validateRefrenceParam. The messages match those for custom-operation
 * nodes but carry no row numbers. The node offers no outputs of its own, because the base default
 * is kept.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.List;

import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 结束节点对象的输入参数就是外部的输出参数
 */
public class EndNodeRefrence extends AbstractNodeRefrence {
    @Override
    public String validateInRefrenceParams() {
        // 获取节点的输出参数映射
        List<VarMapper> varMapperList = ((End) getNode()).getOutParamMap();
        if (varMapperList == null || varMapperList.isEmpty()) {
            return "";
        }
        // 判断每个参数是否校验通过
        StringBuilder sb = new StringBuilder();
        for (VarMapper varMapper : varMapperList) {
            RefrenceParamValidateResult result = validateRefrenceParam(varMapper.getOutNodeId(), varMapper.getOutVarName());

            // Fallback text from the raw node ID and name, needed because a deleted node leaves no
            // RefrenceParam in the result.
            String sRefrenceValue = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
            String sRefrenceDisplayName = sRefrenceValue;
            if (result.getStatus() != RefrenceParamValidateStatus.NODE_NOTEXISTS) {
                sRefrenceValue = result.getRefrenceParam().getParamValue();
                sRefrenceDisplayName = result.getRefrenceParam().getParamDisplayName();
            }

            // Passing mappings append nothing, so the empty string means all passed; each failure
            // line ends with "\n".
            switch (result.getStatus()) {
                case NODE_NOTEXISTS:
                    sb.append(String.format("参数名(%s)的来源参数(%s)对应的节点已被删除。", varMapper.getInVarName(), sRefrenceValue));
                    sb.append("\n");
                    break;
                case PARAM_NOTEXISTS:
                    sb.append(String.format("参数名(%s)的来源参数(%s)不存在。", varMapper.getInVarName(), sRefrenceDisplayName));
                    sb.append("\n");
                    break;
                case NODE_NOTPARENT:
                    sb.append(String.format("参数名(%s)的来源参数(%s)对应的节点不是父节点。", varMapper.getInVarName(), sRefrenceDisplayName));
                    sb.append("\n");
                    break;
                default:
                    break;
            }
        }
        return sb.toString();
    }
}
