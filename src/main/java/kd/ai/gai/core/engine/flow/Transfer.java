/*
 * Directed edge of the flow graph; nodes list these edge ids in their transfer in and out lists.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 连接线：从 fromNodeId 节点流向 toNodeId 节点，condition 为空表示无条件
 */
public class Transfer {

    private int id;
    private int fromNodeId;
    private int toNodeId;
    private Condition condition;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * fromNodeId and toNodeId hold Node ids, not transfer ids. Because nodes and transfers share
     * one id space, the same number never names both a node and a transfer.
     */
    public int getFromNodeId() {
        return fromNodeId;
    }

    public void setFromNodeId(int fromNodeId) {
        this.fromNodeId = fromNodeId;
    }

    public int getToNodeId() {
        return toNodeId;
    }

    public void setToNodeId(int toNodeId) {
        this.toNodeId = toNodeId;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }
}
