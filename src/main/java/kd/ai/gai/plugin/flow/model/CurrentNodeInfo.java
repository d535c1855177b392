/*
 * Read-only record of the node being edited: its numeric id, numeric type and page id are set once
 * by the constructor and only read afterwards.
 */
package kd.ai.gai.plugin.flow.model;

/**
 * 保存当前正在维护的节点信息，包含当前节点的id、类型、标识
 *
 */
public class CurrentNodeInfo {

    /**
     * 当前节点ID
     */
    private int nodeId;

    /**
     * 当前节点页面ID
     */
    private String pageId;

    /**
     * 当前节点类型
     */
    private int nodeType;

    /**
     * Arguments come as id, type, then page id.
     */
    public CurrentNodeInfo(int nodeId, int nodeType, String pageId) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.pageId = pageId;
    }

    public int getNodeId() {
        return nodeId;
    }

    public int getNodeType() {
        return nodeType;
    }

    public String getPageId() {
        return pageId;
    }
}
