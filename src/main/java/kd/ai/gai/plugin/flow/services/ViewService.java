/*
 * Drives which configuration panel the flow designer form shows. Selecting a node or a condition
 * transfer first saves the open node's data through ModelService. It then opens the matching form
 * inside the flexconfig container, passing the node type, the id and the serialized upstream
 * process nodes, and records the new page id in ModelService as the current node. Switching back
 * to the flow hides that container and shows the base-info panel. getNodePropertyView relies on
 * that recorded page id, and lockFlow passes the flow's enable state to the designer as a lock
 * action.
 */
package kd.ai.gai.plugin.flow.services;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.Constant_ProcessSet;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;

public class ViewService extends AbstractService {

    /**
     * 流程配置控件key
     */
    private static final String KEY_FLEX_CONFIG = "flexconfig";
    /**
     * 流程基本信息控件key
     */
    private static final String KEY_FLEX_BASEINFO = "flexbaseinfo";

    /**
     * 详情配置标题
     */
    private static final String KEY_LABEL_CONFIGTITLE = "lblconfigtitle";
    /**
     * 流程描述控件
     */
    private static final String KEY_DESC = "desc";

    /**
     * 服务描述控件
     */
    private static final String KEY_SERVICE_DESC = "servicedesc";

    /**
     * 流程配置字段key
     */
    private static final String KEY_PROCESS_FLOWSTR = "flow";

    /**
     * 当前流程设计视图
     */
    private IFormView designerView;

    /**
     * 当前请求视图
     */
    private IFormView currentRequestView;
    
    /**
     * 获取当前请求视图
     */
    public IFormView getCurrentRequestView() {
    	return currentRequestView;
    }

    /**
     * processView becomes the designer view that hosts the config container and receives every
     * showForm call; requestView is only handed back by getCurrentRequestView.
     */
    public ViewService(IFormView processView, IFormView requestView) {
        this.designerView = processView;
        this.currentRequestView = requestView;
    }

    /**
     * 获取设计视图
     */
    public IFormView getDesignerView() {
        return designerView;
    }

    /**
     * 获取节点配置视图
     */
    public IFormView getNodePropertyView() {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        CurrentNodeInfo currentNodeInfo = modelService.getCurrentNodeInfo();
        IFormView nodePropertyView;
        // Returns null until a node form has been opened; otherwise the page id recorded by
        // showTransferConfigView or showNodeConfigView locates the embedded page inside the
        // designer view.
        if (currentNodeInfo != null) {
            nodePropertyView = getDesignerView().getView(currentNodeInfo.getPageId());
        } else {
            nodePropertyView = null;
        }
        return nodePropertyView;
    }



    /**
     * 显示条件判断配置界面
     *
     * @param transferId 转移唯一ID
     */
    public boolean showTransferConfigView(int transferId) {
        // 获得流程流向
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // 判断转移是否存在
        if (!flow.isExistsTransfer(transferId)) {
            // Returning false makes setCurrentEditNode leave panel visibility and the title
            // unchanged.
            return false;
        }
        // 查找转移
        Transfer transfer = flow.findTransferById(transferId);
        // 获取来源节点
        Node fromNode = flow.findNodeById(transfer.getFromNodeId());
        // 获得上游结点(用于判断条件参数选择)
        List<ProcessNode> nodes = flow.allUpProcessNodes(fromNode.getId(), true);
        // A transfer is configured as a Condition node type, so that value is sent as the form's
        // node type and stored in CurrentNodeInfo, with the transfer id used in place of a node
        // id.
        ProcessNodeType nodeType = ProcessNodeType.Condition;
        // 打开转移配置页面
        FormShowParameter parameter = new FormShowParameter();
        // InContainer with target key flexconfig embeds the form in the designer's config panel;
        // the page id read after showForm identifies that embedded page.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_NODETYPE, nodeType.getValue());
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_NODEID, transferId);
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_PROCESSNODES, SerializationUtils.toJsonString(nodes));
        parameter.setFormId("gai_process_transfer");
        getDesignerView().showForm(parameter);
        // 设置当前编辑节点
        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(transferId, nodeType.getValue(), parameter.getPageId());
        // Recorded after showForm so that getNodePropertyView and the next saveCurrentNodeData
        // call find this page.
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);
        return true;
    }

    /**
     * 显示节点配置界面
     */
    public boolean showNodeConfigView(int nodeId) {
        // 获得流程流向
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // 判断节点是否存在
        if (!flow.isExistsNode(nodeId)) {
            return false;
        }
        // 查找节点
        Node currentNode = flow.findNodeById(nodeId);
        // 获得上游结点
        List<ProcessNode> nodes = new ArrayList<>(10);
        // A node with no incoming transfers, such as the start node or one not yet connected, gets
        // the upstream nodes of the start node through the two-argument call; any other node uses
        // the one-argument overload on its own id.
        if (currentNode.getTransferInList().isEmpty()) {
            // 获取开始节点的ProcessNode
            nodes = flow.allUpProcessNodes(flow.getStart().getId(), true);
        }
        else {
            nodes = flow.allUpProcessNodes(currentNode.getId());
        }
        ProcessNodeType nodeType = currentNode.getNodeType();
        // 打开节点配置页面
        FormShowParameter parameter = new FormShowParameter();
        // A node without a type has no designer form id, so the user sees a tip and the exception
        // ends the request before any form opens or the current node info changes.
        if (nodeType == null) {
        	this.getDesignerView().showTipNotification(ResManager.loadKDString("请选择流程节点类型。", "GaiProcessPlugin_3", "ai-gai-plugin", new Object[0]));
        	throw new KDBizException(ResManager.loadKDString("请选择流程节点类型", "GaiProcessPlugin_4", "ai-gai-plugin", new Object[0]));
        }
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_NODETYPE, nodeType.getValue());
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_NODEID, nodeId);
        parameter.setCustomParam(Constant_ProcessSet.PARAMNAME_PROCESSNODES, SerializationUtils.toJsonString(nodes));
        // Each node type supplies its own designer form id.
        parameter.setFormId(nodeType.getNodeDesignerFormId());
        getDesignerView().showForm(parameter);
        
        // 设置当前编辑节点
        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(nodeId, nodeType.getValue(), parameter.getPageId());
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);
        return true;
    }

    /**
     * 切换到流程基本信息配置
     */
    public void setCurrentEditFlow() {
        // 保存当前节点数据
        getFlowEditingContext().getService(ModelService.class).saveCurrentNodeData(true);
        IFormView designerView = getDesignerView();
        // Reverses the toggle done in setCurrentEditNode and resets the title to the task
        // configuration text, after the open node's data has been saved.
        designerView.setVisible(Boolean.FALSE, new String[] { KEY_FLEX_CONFIG });
        designerView.setVisible(Boolean.TRUE, new String[] { KEY_FLEX_BASEINFO });
        Label label = designerView.getControl(KEY_LABEL_CONFIGTITLE);
        label.setText(ResManager.loadKDString("任务配置", "GaiProcessPlugin_16", "ai-gai-plugin",
                new Object[0]));
    }

    /**
     * 设置选中节点
     *
     * @param nodeID   选中节点的ID
     * @param nodeType 选中节点的类型
     */
    public void setCurrentEditNode(int nodeID, int nodeType) {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        // 保存当前节点数据
        modelService.saveCurrentNodeData(true);
        boolean bShowNodeViewResult;
        // A Condition type means the id is a transfer id; any other value treats it as a node id.
        // The save above runs before this, so the previous node's data is stored even when the new
        // id does not exist.
        if (nodeType == ProcessNodeType.Condition.getValue()) {
            bShowNodeViewResult = showTransferConfigView(nodeID);
        }
        else {
            bShowNodeViewResult = showNodeConfigView(nodeID);
        }
        if (!bShowNodeViewResult) {
            return;
        }
        getDesignerView().setVisible(Boolean.FALSE, new String[] { KEY_FLEX_BASEINFO });
        getDesignerView().setVisible(Boolean.TRUE, new String[] { KEY_FLEX_CONFIG });
        Label label = getDesignerView().getControl(KEY_LABEL_CONFIGTITLE);
        // The placeholder receives the name of the nodeType argument as the caller passed it, not
        // the type read from the flow.
        label.setText(ResManager.loadKDString("详情配置 - %s", "GaiProcessPlugin_17", "ai-gai-plugin",
                new Object[] { ProcessNodeType.valueOf(nodeType).getName() }));
    }

    public void lockFlow() {
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        // The enable field is compared as a string, and only "1" yields true, so an enabled
        // process sends true with the lock-flow action through FlowActionService.
        boolean bLock = modelService.getProcessModel().getValue("enable").toString().equals("1");
        CustomControlAction action = new CustomControlAction(CustomControlAction.ACTION_FLOW_LOCKFLOW);
        action.setValue(bLock);
        getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
    }

}
