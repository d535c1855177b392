/*
 * Links one input of the current node to one output variable of an upstream node.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 参数映射：本节点的参数 inVarName 取自上游节点 outNodeId 的参数 outVarName
 */
public class VarMapper {

    private String inVarName;
    private int outNodeId;
    private String outVarName;

    public String getInVarName() {
        return inVarName;
    }

    public void setInVarName(String inVarName) {
        this.inVarName = inVarName;
    }

    public int getOutNodeId() {
        return outNodeId;
    }

    /**
     * Holds a Node id and is 0 when never set, so callers cannot tell an unset mapping from a node
     * whose id is 0.
     */
    public void setOutNodeId(int outNodeId) {
        this.outNodeId = outNodeId;
    }

    public String getOutVarName() {
        return outVarName;
    }

    public void setOutVarName(String outVarName) {
        this.outVarName = outVarName;
    }
}
