/*
 * Message node that declares its own variables for downstream nodes and maps its inputs from
 * upstream node outputs.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息节点
 */
public class MessageAction extends Action {

    // 本节点的变量，可被下游节点引用
    private List<Var> varList = new ArrayList<>();
    // 入参取自上游节点的哪个参数
    private List<VarMapper> inParamMap = new ArrayList<>();

    public List<Var> getVarList() {
        return varList;
    }

    public void setVarList(List<Var> varList) {
        this.varList = varList;
    }

    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    /**
     * Stores the list as given, so a null argument is kept as null, unlike Node's transfer
     * setters.
     */
    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }
}
