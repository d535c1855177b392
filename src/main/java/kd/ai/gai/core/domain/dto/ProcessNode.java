/*
 * Mutable bean with a no-argument constructor and setters, plus a constructor that fills all three
 * fields at once.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 流程节点的简要信息（节点 id、名称、类型编码），用于把上游节点列表传给节点配置页面。
 */
public class ProcessNode {

    private int nodeId;
    private String nodeName;
    private String nodeType;

    /**
     * Leaves nodeId at 0 and the name and type null until the setters run.
     */
    public ProcessNode() {
    }

    public ProcessNode(int nodeId, String nodeName, String nodeType) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.nodeType = nodeType;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
