/*
 * Operation node that points at one operation by id and maps the operation's inputs from upstream
 * node parameters.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作节点（自定义操作、预置操作）
 */
public class JavaPluginAction extends Action {

    // 操作 gai_operation 的主键，0 表示未关联操作
    private long actionId;
    // 操作入参取自上游节点的哪个参数
    private List<VarMapper> inParamMap = new ArrayList<>();

    public long getActionId() {
        return actionId;
    }

    public void setActionId(long actionId) {
        this.actionId = actionId;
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
