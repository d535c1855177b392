/*
 * Finds the outputs of upstream nodes that a node or transfer in the flow may reference, and
 * checks the references each node and transfer uses. For a node, a handler class is chosen by node
 * type from a static map and created by reflection. It is given the model service and the node
 * before it is asked for output params or a validation message, and transfers use TransferRefrence
 * in the same way. The flow is read from the model service at each call, so results follow its
 * current state. Validation fans out: a parent node expands to itself and its children, and each
 * node expands to itself and its existing outgoing transfers.
 */
package kd.ai.gai.plugin.flow.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.refrence.AbstractNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.CusOptionNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.EndNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.LLMNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.MessageNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.StartNodeRefrence;
import kd.ai.gai.plugin.flow.refrence.TransferRefrence;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * 根据当前正在维护的节点（CurrentNodeInfo）找出当前可以引用的“输出参数”
 *
 */
public class RefrenceParamManager {

    private ModelService modelService;
    private RefrenceDataConfig refrenceDataConfig;

    /**
     * Six node types map to five handler classes, with PresetOption sharing CusOption's handler.
     * Any other type fails in getNodeRefrenceInstance.
     */
    private static final Map<ProcessNodeType, String> nodeRefrenceMap = new EnumMap<>(ProcessNodeType.class);

    static {
        nodeRefrenceMap.put(ProcessNodeType.Start, StartNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.End, EndNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Llm, LLMNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.CusOption, CusOptionNodeRefrence.class.getName());
        nodeRefrenceMap.put(ProcessNodeType.Message, MessageNodeRefrence.class.getName());
        // 共用同一个类
        nodeRefrenceMap.put(ProcessNodeType.PresetOption, CusOptionNodeRefrence.class.getName());
    }

    public RefrenceParamManager(ModelService modelService, RefrenceDataConfig refrenceDataConfig) {
        this.modelService = modelService;
        this.refrenceDataConfig = refrenceDataConfig;
    }

    /**
     * 根据当前节点id，找出可以引用的"输入参数"
     */
    public List<RefrenceParam> getCanRefrenceParamList(int nodeId) {
        // Uses the config given to the constructor.
        return getCanRefrenceParamList(nodeId, refrenceDataConfig);
    }

    /**
     * @param nodeId 当前点id
     * @param config 查找条件，为空时取默认查找条件
     * @return 可引用的参数列表
     */
    public List<RefrenceParam> getCanRefrenceParamList(int nodeId, RefrenceDataConfig config) {
        List<RefrenceParam> refrenceParamList = new ArrayList<>(10);
        final Flow flow = this.modelService.getFlow();
        boolean includeSelfNode = false;
        // The id is tried first as a transfer id. For a transfer, the search starts at its source
        // node and includes that node, since the transfer can use the outputs of the node it
        // leaves. For example, transfer 12 from node 5 searches upward from 5 with 5 included. For
        // a node, includeSelfNode stays false.
        if (flow.isExistsTransfer(nodeId)) {
            // 如果当前维护的是转移节点
            Transfer transfer = flow.findTransferById(nodeId);

            // 从转移节点的前置节点开始递归查找可引用的数据
            nodeId = transfer.getFromNodeId();
            // 转移节点也需要
            includeSelfNode = true;
        }

        // Params are appended in the order of this list, node by node.
        List<ProcessNode> upNodesList = flow.allUpProcessNodes(nodeId, includeSelfNode);
        // 如果不指定查找条件，则取默认查找条件
        if (config == null) {
            config = this.refrenceDataConfig;
        }

        for (ProcessNode processNode : upNodesList) {
            Node node = flow.findNodeById(processNode.getNodeId());

            // 指定了只查哪些类型节点
            List<ProcessNodeType> onlyNodeType = config.getOnlyNodeTypeList();
            // A null or empty list means no node-type filter. A node that fails the filter is
            // skipped before any handler is made.
            if (onlyNodeType != null && !onlyNodeType.isEmpty()) {
                if (!onlyNodeType.contains(node.getNodeType())) {
                    continue;
                }
            }

            // A handler is made per node type for each use, and the service and node are set on it
            // before that use.
            AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node.getNodeType());
            abstractNodeRefrence.setModelService(this.modelService);
            abstractNodeRefrence.setNode(node);
            // The whole config is passed on, so the handler receives the two flags as well.
            List<RefrenceParam> nodeRefrenceParam = abstractNodeRefrence.getOutRefrenceParams(config);

            // 过滤指定类型数据
            List<String> onlyParamType = config.getOnlyParamTypeList();
            if (onlyParamType != null && !onlyParamType.isEmpty()) {
                // This removes items from the list the handler returned, keeping only params whose
                // type is in the filter list. With ["string"], a "string" param stays, while a
                // "number" param and one whose type was never set are dropped.
                nodeRefrenceParam.removeIf(param -> !onlyParamType.contains(param.getParamType()));
            }

            refrenceParamList.addAll(nodeRefrenceParam);
        }

        return refrenceParamList;
    }

    /**
     * 校验一个节点引用参数有效性
     *
     * @return 返回校验信息
     */
    private NodeValidateInfo validateOneNodeRefrenceParam(Node node) {
        // Checks the node only; its outgoing transfers are handled by the public overload that
        // takes an id.
        AbstractNodeRefrence abstractNodeRefrence = getNodeRefrenceInstance(node.getNodeType());
        abstractNodeRefrence.setModelService(this.modelService);
        abstractNodeRefrence.setNode(node);

        String sValidateMessage = abstractNodeRefrence.validateInRefrenceParams();
        return createNodeValidateInfo(node.getId(), sValidateMessage);
    }

    /**
     * A non-empty message gives ERROR with that message; otherwise the result is PASS with an
     * empty message. The id is stored as nodeId even when it is a transfer id.
     */
    private NodeValidateInfo createNodeValidateInfo(int nodeId, String sValidMessage) {
        if (!StringUtils.isEmpty(sValidMessage)) {
            NodeValidateInfo nodeValidateInfo = new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            nodeValidateInfo.setValidMessage(sValidMessage);

            return nodeValidateInfo;
        } else {
            NodeValidateInfo nodeValidateInfo =  new NodeValidateInfo();
            nodeValidateInfo.setNodeId(nodeId);
            nodeValidateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
            nodeValidateInfo.setValidMessage("");

            return nodeValidateInfo;
        }
    }

    /**
     * 校验一个节点引用参数有效性：1. 节点自身。2. 与节点相关转移
     * @return 包含该节点以及转移的验证有效性
     */
    public List<NodeValidateInfo> validateOneNodeRefrenceParam(int nodeId) {
        Flow flow = this.modelService.getFlow();
        // An id not found as a node gives an empty list rather than an error.
        if (!flow.isExistsNode(nodeId)) {
            return Collections.emptyList();
        }

        Node node = flow.findNodeById(nodeId);
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(1);

        NodeValidateInfo nodeValidateInfo = validateOneNodeRefrenceParam(node);
        validateInfoList.add(nodeValidateInfo);

        // 没有出向转移时只校验节点自身
        List<Integer> outTransferIdList = node.getTransferOutList();
        if (outTransferIdList == null || outTransferIdList.isEmpty()) {
            return validateInfoList;
        }

        // The node's own result comes first, then one result per outgoing transfer in list order,
        // with ids not found in the flow skipped. For example, node 5 with outgoing [12, 13],
        // where 13 is gone, yields results for 5 and 12.
        for (Integer transferId : outTransferIdList) {
            if (!flow.isExistsTransfer(transferId)) {
                continue;
            }
            Transfer transfer = flow.findTransferById(transferId);
            NodeValidateInfo transferValidateInfo = validateTransferRefrenceParam(transfer);
            validateInfoList.add(transferValidateInfo);
        }

        return validateInfoList;
    }

    /**
     * 校验单个节点及子节点的数据有效性
     */
    public List<NodeValidateInfo> validateNodesRefrenceParam(int parentNodeId) {
        Flow flow = this.modelService.getFlow();
        if (!flow.isExistsNode(parentNodeId)) {
            return Collections.emptyList();
        }

        Node parentNode = flow.findNodeById(parentNodeId);

        // 子节点也需要验证
        List<Node> childNodes = flow.getAllChildNodes(parentNodeId);
        // The parent is put first so its results lead the list; this inserts into the list that
        // getAllChildNodes returned.
        childNodes.add(0, parentNode);
        return validateSpecifyNodesRefrenceParam(childNodes);
    }

    /**
     * 指定的节点列表引用有效性
     */
    public List<NodeValidateInfo> validateSpecifyNodesRefrenceParam(List<Node> nodes) {
        List<NodeValidateInfo> validateInfoList = new ArrayList<>(nodes.size());
        for (Node node : nodes) {
            // Going through the id overload re-reads each node from the flow and also checks its
            // outgoing transfers. A node that is no longer in the flow adds nothing.
            validateInfoList.addAll(validateOneNodeRefrenceParam(node.getId()));
        }

        return validateInfoList;
    }

    /**
     * 校验转移数据有效性
     */
    public NodeValidateInfo validateTransferRefrenceParam(Transfer transfer) {
        // Transfers bypass the node-type map and always use TransferRefrence.
        TransferRefrence transferRefrence = new TransferRefrence();
        transferRefrence.setModelService(this.modelService);
        transferRefrence.setTransfer(transfer);

        String sValidateMessage = transferRefrence.validateInRefrenceParams();
        return createNodeValidateInfo(transfer.getId(), sValidateMessage);
    }

    /**
     * Throws KDBizException for a node type without a handler. The cast assumes every mapped class
     * extends AbstractNodeRefrence. Each call makes a new handler: a handler holds its node, and
     * lookups run nested inside a validation and at once for several users.
     */
    private static AbstractNodeRefrence getNodeRefrenceInstance(ProcessNodeType nodeType) {
        String className = nodeRefrenceMap.get(nodeType);
        if (className == null) {
            throw new KDBizException(String.format("节点类型[%s]对应的节点参数处理器实现未找到", nodeType.getName()));
        }

        try {
            // Needs an accessible no-argument constructor. Class-loading and instantiation
            // failures become a KDBizException that carries the reflection message.
            return (AbstractNodeRefrence) Class.forName(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(String.format("节点类型[%s]对应的节点参数处理器无法创建：%s", nodeType.getName(), e.getMessage()));
        }
    }
}
