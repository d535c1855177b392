/*
 * Represents one node of the log tree, with the parent recorded by id and the children held in a
 * list. equals and hashCode use only nodeId, so in sets, maps or contains checks two nodes with
 * the same id count as one, even if their names or children differ.
 */
package kd.ai.gai.core.trace.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 日志树节点（会话、trace、步骤）。节点以 nodeId 判等，用于合并同一会话的节点
 */
public class TraceNode {

    private String nodeId;
    /**
     * 节点名称：会话、trace 为其 id，步骤为步骤类型编码
     */
    private String nodeName;
    private String parentNodeId;
    private String nodeType;
    private String displayName;
    /**
     * Created once per node and returned by getChilds without copying, so callers add and remove
     * children directly on this list.
     */
    private final List<TraceNode> childs = new ArrayList<>();

    /**
     * Leaves every field null; such nodes all compare equal to each other because their ids are
     * both null.
     */
    public TraceNode() {
    }

    public TraceNode(String nodeId, String nodeName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
    }

    public TraceNode(String nodeId, String nodeName, String parentNodeId, String nodeType) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.parentNodeId = parentNodeId;
        this.nodeType = nodeType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * 子节点，可直接增删
     */
    public List<TraceNode> getChilds() {
        return childs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraceNode)) {
            return false;
        }
        // Name, type, parent and children are ignored; two nodes with null ids are equal.
        return Objects.equals(nodeId, ((TraceNode) o).nodeId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(nodeId);
    }
}
