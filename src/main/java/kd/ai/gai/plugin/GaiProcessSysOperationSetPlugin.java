/*
 * Configures a flow node that runs an operation chosen from gai_operation records, and stores that
 * choice on the node's JavaPluginAction. Picking an operation copies its input and output
 * definition rows into the form's two entry grids, and setForm then locks the definition columns.
 * initData restores a saved node by putting its action id back into the operation field and
 * reloading the rows and references. saveDataToFlow writes the selected operation's primary key as
 * the action id, and turns each input row that has an upstream source into a VarMapper. The page
 * cache key "actionId" holds the id of the current selection between these steps.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.Constant_ProcessSet;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * BOS标准操作节点设置向导插件
 */
public class GaiProcessSysOperationSetPlugin extends AbstractGaiProcessSetPlugin {

    private static Log log = LogFactory.getLog(GaiProcessSysOperationSetPlugin.class);

    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String KEY_OPERATION_SELECT = "operation";

    //输入参数分录标识
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    //输出参数分录标识
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    //输入参数字段名称
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
    private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";

    //输出参数字段名称
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    private static final String KEY_OUTPUT_SOURCEPARAM = "output_sourceparam";

    /**
     * Source parameter values have the form nodeId#varName, so "5#amount" means variable amount of
     * node 5.
     */
    private static final String SEPARATOR = "#";


    /**
     * Both source-parameter columns get the same upstream-parameter list from getComboItem, and
     * both type columns get the same variable-type list.
     */
    @Override
    protected void setComboItem() {
        List<ComboItem> paramItems = getComboItem();

        ComboEdit inputSourceParam = this.getControl(KEY_INPUT_SOURCEPARAM);
        inputSourceParam.setComboItems(paramItems);

        ComboEdit outputSourceParam = this.getControl(KEY_OUTPUT_SOURCEPARAM);
        outputSourceParam.setComboItems(paramItems);

        List<ComboItem> itemList = GaiFieldTypeInitUtils.createVarTypeComboItem();

        ComboEdit inputEdit = this.getControl(KEY_INPUT_TYPE);
        inputEdit.setComboItems(itemList);

        ComboEdit outputEdit = this.getControl(KEY_OUTPUT_TYPE);
        outputEdit.setComboItems(itemList);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setForm();
    }

    @Override
    public void initData() {
        Flow flow = this.getFlow();
        int nodeId = this.getView().getFormShowParameter().getCustomParam(Constant_ProcessSet.PARAMNAME_NODEID);
        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);
        if (pluginAction != null && pluginAction.getActionId() != 0) {
            this.getPageCache().put("actionId", pluginAction.getActionId() + "");
            // The model value must be set first because loadOperation reads the selected operation
            // back from this field.
            this.getModel().setValue(KEY_OPERATION_SELECT, pluginAction.getActionId());
            loadOperation();
            //装载引用变量
            loadRefrenceParams(pluginAction, KEY_ENTRYENTITY_INPUT, KEY_INPUT_NAME, KEY_INPUT_SOURCEPARAM);
            this.getView().updateView();
        }
    }

    /**
     * Replaces the rows of both grids with copies of the selected operation's name, type and
     * description entries; source-parameter cells start empty. With no operation selected it
     * returns without touching the grids, so the old rows stay.
     */
    private void loadOperation() {

        DynamicObject operation = (DynamicObject) this.getModel().getValue(KEY_OPERATION_SELECT);
        if (operation != null) {

            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_INPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curInputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
            // Clearing first stops rows of a previously chosen operation from mixing with the new
            // ones.
            curInputs.clear();
            DynamicObjectCollection inputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
            if (inputs != null) {
                for (DynamicObject input : inputs) {
                    DynamicObject obj = new DynamicObject(entryType);
                    obj.set(KEY_INPUT_NAME, input.getString(KEY_INPUT_NAME));
                    obj.set(KEY_INPUT_TYPE, input.getString(KEY_INPUT_TYPE));
                    obj.set(KEY_INPUT_DESC, input.getString(KEY_INPUT_DESC));
                    curInputs.add(obj);
                }
            }

            EntryType outEntryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_OUTPUT);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection curOutputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
            curOutputs.clear();
            DynamicObjectCollection outputs = operation.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
            if (outputs != null) {
                for (DynamicObject output : outputs) {
                    DynamicObject obj = new DynamicObject(outEntryType);
                    obj.set(KEY_OUTPUT_NAME, output.getString(KEY_OUTPUT_NAME));
                    obj.set(KEY_OUTPUT_TYPE, output.getString(KEY_OUTPUT_TYPE));
                    obj.set(KEY_OUTPUT_DESC, output.getString(KEY_OUTPUT_DESC));
                    curOutputs.add(obj);
                }
            }
        }
    }

    /**
     * If no operation is selected, the node's action id is left as it was, but the input mapping
     * is still rebuilt from the grid.
     */
    private void clickOperation(Flow flow, int nodeId) {
        JavaPluginAction pluginAction = (JavaPluginAction) flow.findActionById(nodeId);

        DynamicObject operation = (DynamicObject) this.getModel().getValue(KEY_OPERATION_SELECT);
        Long pkId = operation == null ? null : (Long) operation.getPkValue();
        if (pkId != null) {
            this.getPageCache().put("actionId", pkId + "");
            pluginAction.setActionId(pkId);
        }
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        //初始化Input参数与上游参数映射关系
        List<VarMapper> varMapperList = new ArrayList<>(10);
        if (inputs != null) {
            for (DynamicObject input : inputs) {
                VarMapper varMapper = new VarMapper();
                String name = input.getString(KEY_INPUT_NAME);
                String sourceParam = input.getString(KEY_INPUT_SOURCEPARAM);
                // Rows with no chosen source are skipped, so they produce no mapping; with
                // "5#amount" the mapper links this input to node 5's variable amount.
                if (StringUtils.isNotBlank(sourceParam)) {
                    String[] arr = sourceParam.split(SEPARATOR);
                    // A prefix that is not a number makes parseInt throw NumberFormatException,
                    // and a value with no separator has no arr[1].
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varMapper.setInVarName(name);
                    varMapper.setOutNodeId(selNodeId);
                    varMapper.setOutVarName(param);
                    varMapperList.add(varMapper);
                }
            }
        }
        // The list replaces the node's whole input map, so an empty list removes every earlier
        // mapping.
        pluginAction.setInParamMap(varMapperList);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only a change of the operation field reloads the grids; edits to other fields are left
        // to the base class.
        if (KEY_OPERATION_SELECT.equals(e.getProperty().getName())) {
            loadOperation();
            this.getView().updateView(KEY_ENTRYENTITY_INPUT);
            this.getView().updateView(KEY_ENTRYENTITY_OUTPUT);
            // The new rows are locked as the bound ones are.
            setForm();
        }
    }

    /**
     * Disables the definition cells row by row in both grids, passing the same input and output
     * column keys for each grid. It then hides the must-input and output source columns, which
     * leaves the input source column editable.
     */
    private void setForm() {
        DynamicObjectCollection inputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_INPUT);
        if (inputs != null) {
            for (int i = 0; i < inputs.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, KEY_INPUT_NAME, KEY_INPUT_TYPE, KEY_INPUT_DESC, KEY_INPUT_MUSTINPUT
                        , KEY_OUTPUT_NAME, KEY_OUTPUT_DESC, KEY_OUTPUT_TYPE, KEY_OUTPUT_SOURCEPARAM);

            }
        }
        DynamicObjectCollection outputs = this.getModel().getEntryEntity(KEY_ENTRYENTITY_OUTPUT);
        if (outputs != null) {
            for (int i = 0; i < outputs.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, KEY_INPUT_NAME, KEY_INPUT_TYPE, KEY_INPUT_DESC, KEY_INPUT_MUSTINPUT
                        , KEY_OUTPUT_NAME, KEY_OUTPUT_DESC, KEY_OUTPUT_TYPE, KEY_OUTPUT_SOURCEPARAM);
            }
        }
        this.getView().setVisible(Boolean.FALSE, KEY_INPUT_MUSTINPUT, KEY_OUTPUT_SOURCEPARAM);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId) {
        // This node type has no checks of its own and always reports a pass.
        return passValidateInfo(nodeId);
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        clickOperation(flow, getNodeId());
    }
}
