/*
 * Base handler for one flow node's references. It holds the node and a ModelService that gives
 * access to the flow and the reference-parameter manager, and by default reports no outputs and no
 * validation errors. Subclasses call validateRefrenceParam for each input mapping. That call
 * classifies a reference as pointing to a deleted node, passing, a missing parameter, or a node
 * that is not a parent. setNode and setModelService must be called before either method is used.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.services.ModelService;

/**
 * 抽象的节点引用处理类 （负责基础的节点父子引用关系的处理）
 */
public class AbstractNodeRefrence implements INodeRefrence {
    private ModelService modelService;
    private Node node;

    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
    }

    protected ModelService getModelService() {
        return modelService;
    }

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    /**
     * 获取可引用参数的值（值含 节点ID+参数名 用于唯一定位）
     *
     * @return 参数值列表
     */
    protected List<String> getCanRefrenceParamValueList() {
        // Asks the parameter manager which parameters the current node may reference. Their values
        // combine a node ID with a parameter name, so a name used on two nodes stays distinct.
        List<RefrenceParam> canRefrenceParamList = getModelService().getRefrenceParamManager().getCanRefrenceParamList(getNode().getId());
        List<String> canRefrenceParamsValue = new ArrayList<>(canRefrenceParamList.size());
        for (RefrenceParam param : canRefrenceParamList) {
            canRefrenceParamsValue.add(param.getParamValue());
        }
        return canRefrenceParamsValue;
    }

    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
        // 默认返回无输出参数
        return Collections.emptyList();
    }

    @Override
    public String validateInRefrenceParams() {
        // 默认无需校验
        return "";
    }

    /**
     * 校验引用参数的有效性
     *
     * @param refrenceNodeId 引用节点的ID
     * @param paramName      引用节点的参数名
     * @return 有效性校验结果
     */
    protected RefrenceParamValidateResult validateRefrenceParam(int refrenceNodeId, String paramName) {
        RefrenceParamValidateResult result = new RefrenceParamValidateResult();
        // 1. 查找引用的节点
        Node refrenceNode = null;
        Flow flow = modelService.getFlow();
        boolean bNodeDelete = false;
        // When the node is gone, the result's refrenceParam and refrenceNode stay unset, so
        // callers must check for NODE_NOTEXISTS before reading them.
        if (flow.isExistsNode(refrenceNodeId)) {
            refrenceNode = flow.findNodeById(refrenceNodeId);
            RefrenceParam param = RefrenceParam.create(refrenceNode, paramName);
            result.setRefrenceParam(param);
            result.setRefrenceNode(refrenceNode);
        } else {
            bNodeDelete = true;
        }

        // 2.1 引用的节点是否已被删除
        if (bNodeDelete) {
            result.setStatus(RefrenceParamValidateStatus.NODE_NOTEXISTS);
        }
        // 2.2 参数是否存在
        else {
            List<String> canRefrenceParamsValue = getCanRefrenceParamValueList();
            // A reference passes only when its node-plus-name value is among those the current
            // node may reference.
            if (canRefrenceParamsValue.contains(result.getRefrenceParam().getParamValue())) {
                result.setStatus(RefrenceParamValidateStatus.PASS);
            }
            // 是否是父节点的引用
            else if (isChildOfParent(result.getRefrenceNode())) {
                // The referenced node does list this node as a child, so the node relation is fine
                // and the named parameter itself is missing.
                result.setStatus(RefrenceParamValidateStatus.PARAM_NOTEXISTS);
            } else {
                // The referenced node exists but this node is not among its children, so
                // referencing it is not allowed.
                result.setStatus(RefrenceParamValidateStatus.NODE_NOTPARENT);
            }
        }
        return result;
    }

    /**
     * 判断当前节点是否是参数节点的子节点
     *
     * @param parentNode 需要判断的节点的父节点
     * @return 是否是子节点
     */
    private boolean isChildOfParent(Node parentNode) {
        Flow flow = modelService.getFlow();
        // Scans the flow's child list of parentNode for an entry with the current node's ID.
        List<Node> childNodes = flow.getAllChildNodes(parentNode.getId());
        for (Node childNode : childNodes) {
            if (childNode.getId() == getNode().getId()) {
                return true;
            }
        }
        return false;
    }
}
