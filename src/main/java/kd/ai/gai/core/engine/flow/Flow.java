/*
 * In-memory model of a process graph edited by the designer. Lookups search the start node, the
 * end node and the action list by int id. Traversals walk the transfer list breadth-first in
 * either direction. The design-mode add and delete methods keep three things in step: the flow's
 * own lists, each node's inbound and outbound transfer id lists, and maxNodeId. Node deletion
 * removes the action before its transfers, so only the surviving ends have their lists updated.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 流程图：一个开始节点、一个结束节点、若干动作节点，以及连接节点的连接线。
 * 节点和连接线共用一个 id 空间，maxNodeId 为已用的最大 id。
 */
public class Flow {

    private long id;
    /**
     * Only the append methods raise this value, and no delete method lowers it, so ids freed by
     * deletion do not pull it down.
     */
    private int maxNodeId;
    private Start start;
    private End end;
    private List<Action> actions = new ArrayList<>();
    private List<Transfer> transfers = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getMaxNodeId() {
        return maxNodeId;
    }

    public void setMaxNodeId(int maxNodeId) {
        this.maxNodeId = maxNodeId;
    }

    public Start getStart() {
        return start;
    }

    public void setStart(Start start) {
        this.start = start;
    }

    public End getEnd() {
        return end;
    }

    public void setEnd(End end) {
        this.end = end;
    }

    public List<Action> getActions() {
        return actions;
    }

    public void setActions(List<Action> actions) {
        // Null becomes an empty list, so lookups and traversals never loop over a null list.
        this.actions = actions == null ? new ArrayList<>() : actions;
    }

    public List<Transfer> getTransfers() {
        return transfers;
    }

    public void setTransfers(List<Transfer> transfers) {
        // Same null-to-empty rule as setActions.
        this.transfers = transfers == null ? new ArrayList<>() : transfers;
    }

    /**
     * 初始化新流程：开始节点（id 1）、结束节点（id 2），无动作节点和连接线
     */
    public void initNewFlow() {
        // Start at id 1 and end at id 2 sit on the same row, 500 units apart; maxNodeId 2 makes 3
        // the first unused id.
        start = new Start();
        start.setId(1);
        start.setPostion(newPosition(100, 200));

        end = new End();
        end.setId(2);
        end.setPostion(newPosition(600, 200));

        actions = new ArrayList<>();
        transfers = new ArrayList<>();
        maxNodeId = 2;
    }

    private static Position newPosition(double x, double y) {
        Position position = new Position();
        position.setX(x);
        position.setY(y);
        return position;
    }

    /**
     * 节点（开始、结束、动作节点）是否存在
     */
    public boolean isExistsNode(int nodeId) {
        return findNodeById(nodeId) != null;
    }

    /**
     * 按 id 查找节点（开始、结束、动作节点），找不到返回 null
     */
    public Node findNodeById(int nodeId) {
        // A null start or end, as before initNewFlow, is skipped rather than dereferenced.
        if (start != null && start.getId() == nodeId) {
            return start;
        }
        if (end != null && end.getId() == nodeId) {
            return end;
        }
        return findActionById(nodeId);
    }

    /**
     * 按 id 查找动作节点，找不到返回 null
     */
    public Action findActionById(int nodeId) {
        // Linear scan that returns the first match.
        for (Action action : actions) {
            if (action.getId() == nodeId) {
                return action;
            }
        }
        return null;
    }

    public boolean isExistsTransfer(int transferId) {
        return findTransferById(transferId) != null;
    }

    /**
     * 按 id 查找连接线，找不到返回 null
     */
    public Transfer findTransferById(int transferId) {
        for (Transfer transfer : transfers) {
            if (transfer.getId() == transferId) {
                return transfer;
            }
        }
        return null;
    }

    /**
     * 节点的所有上游节点（不含自身）
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId) {
        return allUpProcessNodes(nodeId, false);
    }

    /**
     * 节点的所有上游节点，即沿连接线逆向可达的节点，近的在前；节点不存在时返回空列表
     *
     * @param includeSelf 是否包含节点自身（在列表第一个）
     */
    public List<ProcessNode> allUpProcessNodes(int nodeId, boolean includeSelf) {
        // Only node ids are looked up, so a transfer id or an unknown id gives an empty list.
        List<ProcessNode> processNodes = new ArrayList<>();
        Node node = findNodeById(nodeId);
        if (node == null) {
            return processNodes;
        }
        if (includeSelf) {
            processNodes.add(toProcessNode(node));
        }
        // Each reachable node becomes a ProcessNode summary with id, name and type, in traversal
        // order.
        for (Node upNode : findRelatedNodes(nodeId, true)) {
            processNodes.add(toProcessNode(upNode));
        }
        return processNodes;
    }

    /**
     * 节点的所有下游节点（不含自身），近的在前；返回的列表可修改
     */
    public List<Node> getAllChildNodes(int nodeId) {
        // Returns the new list built by the traversal, so callers may change it without touching
        // the flow.
        return findRelatedNodes(nodeId, false);
    }

    /**
     * 把节点的所有下游节点加入 childNodes，已在其中的不重复加入
     */
    public void allDownNodes(Node node, List<Node> childNodes) {
        // The containsNode check keeps childNodes free of repeats even across calls for several
        // start nodes; entries already present keep their position.
        for (Node child : getAllChildNodes(node.getId())) {
            if (!containsNode(childNodes, child.getId())) {
                childNodes.add(child);
            }
        }
    }

    /**
     * 沿连接线逆向（bUp）或正向广度遍历，返回可达的节点，不含起点；有环时每个节点只出现一次
     */
    private List<Node> findRelatedNodes(int nodeId, boolean bUp) {
        List<Node> nodes = new ArrayList<>();
        Set<Integer> visited = new HashSet<>();
        // The start id is marked visited up front, so a cycle leading back to it never adds it to
        // the result.
        visited.add(nodeId);
        LinkedList<Integer> queue = new LinkedList<>();
        queue.add(nodeId);
        // Example: with transfers 1→3, 3→2 and 1→2, going down from 1 gives [3, 2] and going up
        // from 2 gives [3, 1]. Every transfer is scanned for each dequeued id, so the cost grows
        // with nodes times transfers.
        while (!queue.isEmpty()) {
            int currentId = queue.poll();
            for (Transfer transfer : transfers) {
                // Swapping the ends lets one loop serve both directions: going up, a transfer is
                // followed from its to-node back to its from-node.
                int fromId = bUp ? transfer.getToNodeId() : transfer.getFromNodeId();
                int nextId = bUp ? transfer.getFromNodeId() : transfer.getToNodeId();
                if (fromId != currentId || visited.contains(nextId)) {
                    continue;
                }
                // Marked before the existence check, so a dangling id is looked up once and not
                // rechecked.
                visited.add(nextId);
                Node next = findNodeById(nextId);
                // 连接线指向已不存在的节点时跳过
                if (next != null) {
                    nodes.add(next);
                    queue.add(nextId);
                }
            }
        }
        return nodes;
    }

    private static boolean containsNode(List<Node> nodes, int nodeId) {
        for (Node node : nodes) {
            if (node.getId() == nodeId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only id, name and type; the other node fields are not carried over.
     */
    private static ProcessNode toProcessNode(Node node) {
        return new ProcessNode(node.getId(), node.getName(), node.getType());
    }

    /**
     * 设计器新增节点：按节点类型转为对应的动作节点加入流程。
     * 开始、结束、条件类型及已存在的 id 不加入。
     */
    public void appendNewNodesInFlowDesignMode(List<Node> newNodes) {
        for (Node node : newNodes) {
            // Ids are checked against start, end and actions, so a node that reuses an existing id
            // is dropped without notice.
            if (node == null || isExistsNode(node.getId())) {
                continue;
            }
            ProcessNodeType nodeType = node.getNodeType();
            // Start, end and condition types are skipped, so only action types reach the actions
            // list.
            if (nodeType == ProcessNodeType.Start || nodeType == ProcessNodeType.End
                    || nodeType == ProcessNodeType.Condition) {
                continue;
            }
            actions.add(toAction(node, nodeType));
            // Only accepted nodes raise maxNodeId; skipped nodes leave it unchanged.
            updateMaxNodeId(node.getId());
        }
    }

    private static Action toAction(Node node, ProcessNodeType nodeType) {
        Class<? extends Action> actionClass = Action.getActionClass(nodeType);
        // A node that is already of the mapped class is added as the same object; otherwise a new
        // instance is built and the shared fields are copied over.
        if (actionClass.isInstance(node)) {
            return (Action) node;
        }
        Action action;
        try {
            // Needs an accessible no-argument constructor. A reflective failure is rethrown as
            // IllegalStateException, which stops the rest of the batch with the earlier nodes
            // already added.
            action = actionClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        action.setId(node.getId());
        action.setName(node.getName());
        action.setDesc(node.getDesc());
        action.setType(node.getType());
        action.setPostion(node.getPostion());
        action.setTransferInList(node.getTransferInList());
        action.setTransferOutList(node.getTransferOutList());
        return action;
    }

    /**
     * 设计器新增连接线：加入流程，并登记到两端节点的出、入连接线列表。已存在的 id 不加入。
     */
    public void appendNewTransfersInFlowDesignMode(List<Transfer> newTransfers) {
        for (Transfer transfer : newTransfers) {
            if (transfer == null || isExistsTransfer(transfer.getId())) {
                continue;
            }
            transfers.add(transfer);

            Integer transferId = transfer.getId();
            Node fromNode = findNodeById(transfer.getFromNodeId());
            // The contains guards keep an id from being listed twice on one node. When an end's
            // node is missing, that end is skipped but the transfer is still added.
            if (fromNode != null && !fromNode.getTransferOutList().contains(transferId)) {
                fromNode.getTransferOutList().add(transferId);
            }
            Node toNode = findNodeById(transfer.getToNodeId());
            if (toNode != null && !toNode.getTransferInList().contains(transferId)) {
                toNode.getTransferInList().add(transferId);
            }
            // Transfer ids also raise maxNodeId, since it tracks transfers as well as nodes.
            updateMaxNodeId(transfer.getId());
        }
    }

    /**
     * 设计器删除动作节点，同时删除与其相连的连接线。开始、结束节点不能删除，不存在的 id 忽略。
     */
    public void deleteNodesInFlowDesignMode(List<Integer> nodeIds) {
        for (Integer nodeId : nodeIds) {
            // Each id is unboxed, so a null element throws NullPointerException; only actions are
            // found, so start and end ids fall through to continue.
            Action action = findActionById(nodeId);
            if (action == null) {
                continue;
            }
            actions.remove(action);

            // Ids are collected first and deleted afterwards, because removing from transfers
            // while this loop iterates it would throw ConcurrentModificationException.
            List<Integer> linkedTransferIds = new ArrayList<>();
            for (Transfer transfer : transfers) {
                if (transfer.getFromNodeId() == nodeId || transfer.getToNodeId() == nodeId) {
                    linkedTransferIds.add(transfer.getId());
                }
            }
            // The action is already gone, so findNodeById misses it and only the other end of each
            // transfer has its list updated.
            deleteTransfersInFlowDesignMode(linkedTransferIds);
        }
    }

    /**
     * 设计器删除连接线，并从两端节点的出、入连接线列表中移除。不存在的 id 忽略。
     */
    public void deleteTransfersInFlowDesignMode(List<Integer> transferIds) {
        for (Integer transferId : transferIds) {
            Iterator<Transfer> iterator = transfers.iterator();
            while (iterator.hasNext()) {
                Transfer transfer = iterator.next();
                // Compares by unboxed value; the loop keeps going after a match, so every transfer
                // carrying that id is removed.
                if (transfer.getId() != transferId) {
                    continue;
                }
                // Removal goes through the iterator, the only way to remove during this traversal
                // without ConcurrentModificationException.
                iterator.remove();

                Node fromNode = findNodeById(transfer.getFromNodeId());
                if (fromNode != null) {
                    // transferId is an Integer, so List.remove(Object) removes that value; an int
                    // here would remove by index instead.
                    fromNode.getTransferOutList().remove(transferId);
                }
                Node toNode = findNodeById(transfer.getToNodeId());
                if (toNode != null) {
                    toNode.getTransferInList().remove(transferId);
                }
            }
        }
    }

    private void updateMaxNodeId(int nodeId) {
        // Only raises the value: for example, with maxNodeId 5, id 3 leaves it at 5 and id 8 makes
        // it 8.
        if (nodeId > maxNodeId) {
            maxNodeId = nodeId;
        }
    }
}
