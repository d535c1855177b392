/*
 * Sends each change to the tree to the client and keeps no nodes itself; clickNode gives each
 * listener its own event.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

/**
 * Stand-in for the host platform: a tree view; what the server does to it is sent to the browser.
 */
public class TreeView extends Control {
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void deleteAllNodes() {
        host.FormView.of(view).send("deleteAllNodes", key, null);
    }

    public void addNode(TreeNode node) {
        host.FormView.of(view).send("addNode", key, node);
    }

    public void setRootVisible(boolean visible) {
        host.FormView.of(view).send("setRootVisible", key, visible);
    }

    public void focusNode(TreeNode node) {
        host.FormView.of(view).send("focusNode", key, node.getId());
    }

    public void expand(String nodeId) {
        host.FormView.of(view).send("expand", key, nodeId);
    }

    public void updateNodes(List<TreeNode> nodes) {
        host.FormView.of(view).send("updateNodes", key, nodes);
    }

    /** The client clicked a node. */
    public void clickNode(String nodeId) {
        for (TreeNodeClickListener listener : treeNodeClickListeners) {
            listener.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }
}
