/*
 * Base for the flow node settings forms. When new data is created, it copies any entity cached by
 * the NodePropertyDesigner onto the model, then calls the designer's initData. Before binding, it
 * lets the subclass fill its dropdowns. The designer is created lazily from the view, lives for
 * one request, and is released and dropped in destory, so the next access builds a new one. The
 * protected helpers turn upstream parameters into combo items, find input mappings by name, write
 * mapped sources back into entry rows and build a passing validation result for subclasses.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 流程节点（连接线）设置页面插件基类：页面打开时从缓存或流程中加载节点数据，提供上游节点的可引用参数，
 * 并由 NodePropertyDesigner 调用校验和保存。
 */
public abstract class AbstractGaiProcessSetPlugin extends AbstractFormPlugin {

    /**
     * Set on first use by getNodePropertyDesigner and cleared in destory; the flow, node id and
     * node type are all read through it.
     */
    private NodePropertyDesigner nodePropertyDesigner;

    /**
     * 设置下拉列表的选项（可引用参数、参数类型等）
     */
    protected abstract void setComboItem();

    /**
     * 根据流程数据加载页面数据，名称、描述已由 NodePropertyDesigner 写入
     */
    public abstract void initData();

    /**
     * 校验页面数据
     */
    public abstract NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId);

    /**
     * 将页面数据写入流程
     */
    public abstract void saveDataToFlow(Flow flow);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 校验未通过时缓存的页面数据优先，否则从流程中加载
        DynamicObject cacheEntity = getNodePropertyDesigner().loadEntityFromCache();
        // The cached values are copied before the designer's initData call, so that call runs
        // against a model that already holds them; with no cache only initData runs.
        if (cacheEntity != null) {
            loadEntity(cacheEntity);
        }
        getNodePropertyDesigner().initData();
    }

    /**
     * Copies each property of the cached entity onto the current data entity by the same name, so
     * every cached name must also exist on this form. Entry collections are cleared and refilled
     * with the cached rows rather than replaced, so the model keeps its own collection object.
     */
    private void loadEntity(DynamicObject cacheEntity) {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        for (IDataEntityProperty property : cacheEntity.getDynamicObjectType().getProperties()) {
            Object value = cacheEntity.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(property.getName());
                rows.clear();
                rows.addAll((DynamicObjectCollection) value);
            } else {
                dataEntity.set(property.getName(), value);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs on every bind, so the subclass dropdown options are filled before the field values
        // are bound to them.
        setComboItem();
    }

    @Override
    public void destory() {
        super.destory();
        // 每次请求结束释放编辑上下文
        if (nodePropertyDesigner != null) {
            nodePropertyDesigner.release();
            // Nulling the field makes the next getNodePropertyDesigner build a fresh designer
            // instead of reusing a released one.
            nodePropertyDesigner = null;
        }
    }

    public NodePropertyDesigner getNodePropertyDesigner() {
        // Lazy creation; every later call in the same request reuses this instance and the state
        // it holds.
        if (nodePropertyDesigner == null) {
            nodePropertyDesigner = new NodePropertyDesigner(getView());
        }
        return nodePropertyDesigner;
    }

    public Flow getFlow() {
        return getNodePropertyDesigner().getFlow();
    }

    public int getNodeId() {
        return getNodePropertyDesigner().getNodeId();
    }

    public ProcessNodeType getNodeType() {
        return getNodePropertyDesigner().getNodeType();
    }

    /**
     * 当前节点可引用的上游节点参数，值为 节点id#参数名，显示为 节点名.参数名
     */
    protected List<ComboItem> getComboItem() {
        // Items keep the order of the list returned for the current node id; an empty list gives a
        // dropdown with no options.
        List<RefrenceParam> params = getNodePropertyDesigner().getRefrenceParamManager().getCanRefrenceParamList(getNodeId());
        List<ComboItem> items = new ArrayList<>(params.size());
        for (RefrenceParam param : params) {
            items.add(new ComboItem(new LocaleString(param.getParamDisplayName()), param.getParamValue()));
        }
        return items;
    }

    /**
     * 按输入参数名查找参数映射，没有时返回 null
     */
    protected VarMapper getVarMapper(String inVarName, List<VarMapper> varMappers) {
        // A null list or a null name yields null; when several mappings share the input name, the
        // first one in list order wins.
        if (varMappers == null) {
            return null;
        }
        for (VarMapper varMapper : varMappers) {
            if (inVarName != null && inVarName.equals(varMapper.getInVarName())) {
                return varMapper;
            }
        }
        return null;
    }

    /**
     * 按操作的参数映射回显分录各行的引用参数
     */
    protected void loadRefrenceParams(JavaPluginAction pluginAction, String entryKey, String nameKey, String sourceKey) {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryKey);
        for (DynamicObject row : rows) {
            // The row's name value is looked up among the action's input mappings. A match writes
            // the out node id and variable, joined by RefrenceParam.getParamValue, into sourceKey,
            // and rows with no match keep whatever source they had.
            VarMapper varMapper = getVarMapper(row.getString(nameKey), pluginAction.getInParamMap());
            if (varMapper != null) {
                row.set(sourceKey, RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName()));
            }
        }
    }

    /**
     * 校验通过的结果（页面数据无需校验的节点）
     */
    protected NodeValidateInfo passValidateInfo(int nodeId) {
        // PASS status with an empty message; the node id lets the caller match the result to its
        // node.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        return validateInfo;
    }

    /**
     * 将节点名称发送至流程设计器
     */
    protected void sendNodeNameToCustomControl(String nodeName) {
        getNodePropertyDesigner().sendModifyNameAction(nodeName);
    }
}
