/*
 * Edits the condition on a flow transfer, which is found in the flow by the form's node id, as
 * rows of an entry grid. initData turns each stored Condition.Row into a grid row, writing
 * variable references as nodeId#varName. propertyChanged keeps each row consistent by clearing the
 * value fields that do not apply to the chosen comparison or value type. nodeValidate reports the
 * first incomplete row. saveDataToFlow parses the rows back into Condition.Row objects and either
 * sets them on the transfer or removes its condition when the grid is empty.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterMetadata;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiProcessTranferSetPlugin extends AbstractGaiProcessSetPlugin {

    private static final Log log = LogFactory.getLog(GaiProcessTranferSetPlugin.class);

    private static final String KEY_FILTERGRIDAP = "filtergridap";
    private static final String KEY_ENTRYENTITY_CONDITION = "entryentity_condition";

    private static final String KEY_PARAM = "param";
    private static final String KEY_COMPARETYPE = "comparetype";
    private static final String KEY_VALUETYPE = "valuetype";
    private static final String KEY_TEXTVALUE = "textvalue";
    private static final String KEY_PARAMVALUE = "paramvalue";


    @Override
    public void initData() {
        // The grid is cleared before loading so reopening the form does not add the stored rows a
        // second time; a transfer with no condition leaves it empty.
        EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRYENTITY_CONDITION);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        rows.clear();

        Flow flow = this.getFlow();
        Condition condition = flow.findTransferById(getNodeId()).getCondition();
        if (condition == null)
            return;
        List<Condition.Row> conditionRows = condition.getConditionRows();
        if (conditionRows != null && conditionRows.size() > 0) {
            for (int i = 0; i < conditionRows.size(); i++) {
                Condition.Row conditionRow = conditionRows.get(i);
                DynamicObject row = new DynamicObject(entryType);
                // A left side of node 4, variable score becomes "4#score", the same form
                // clickCondition splits on the separator.
                row.set(KEY_PARAM, String.format("%s#%s", conditionRow.getLeftNodeId(), conditionRow.getLeftVarName()));
                row.set(KEY_COMPARETYPE, conditionRow.getOperator().toCompareTypeEnum().getId());
                row.set(KEY_VALUETYPE, conditionRow.getValueType());
                row.set(KEY_TEXTVALUE, conditionRow.getText());
                // The text value is always copied, but the parameter value is filled only when a
                // right-hand variable exists, so text-type rows keep it empty.
                if (conditionRow.getRightVarName() != null) {
                    row.set(KEY_PARAMVALUE, String.format("%s#%s", conditionRow.getRightNodeId(), conditionRow.getRightVarName()));
                }
                rows.add(row);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getModel().setDataChanged(true);
    }

    @Override
    protected void setComboItem() {
        List<ComboItem> beforeNodesParamItems = getComboItem();

        ComboEdit comboEditParam = this.getControl(KEY_PARAM);
        comboEditParam.setComboItems(beforeNodesParamItems);

        ComboEdit comboEditParamValue = this.getControl(KEY_PARAMVALUE);
        comboEditParamValue.setComboItems(beforeNodesParamItems);

        List<ComboItem> compareTypeItems = new ArrayList<>();
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.EQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.NOTEQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATER));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.GREATEROREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESS));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.LESSOREQUAL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNULL));
        compareTypeItems.add(getCompareTypeItem(CompareTypeEnum.ISNOTNULL));

        ComboEdit comboEditValueType = this.getControl(KEY_COMPARETYPE);
        comboEditValueType.setComboItems(compareTypeItems);
    }

    /**
     * The display name comes from the filter metadata entry that has the enum's id.
     */
    private ComboItem getCompareTypeItem(CompareTypeEnum compareTypeEnum) {
        CompareType compareType = FilterMetadata.get().getCompareTypeByCompareTypeId(compareTypeEnum.getId());
        return new ComboItem(compareType.getName(), compareType.getId());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (e.getProperty().getName().equals(KEY_COMPARETYPE)) {
            // Only the first entry of the change set is handled.
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = String.valueOf(changeData.getNewValue());
            // Null and not-null checks take no right-hand value, so the value type and both value
            // fields are cleared and the grid is redrawn.
            if (sNewValue.equals(CompareTypeEnum.ISNULL.getId()) || sNewValue.equals(CompareTypeEnum.ISNOTNULL.getId())) {
                changeData.getDataEntity().set(KEY_VALUETYPE, null);
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
                changeData.getDataEntity().set(KEY_PARAMVALUE, null);
                this.getView().updateView(KEY_ENTRYENTITY_CONDITION);
            }
        }

        if (e.getProperty().getName().equals(KEY_VALUETYPE)) {
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = String.valueOf(changeData.getNewValue());
            // Switching value type clears the other kind of value, so each row keeps only one
            // right-hand value.
            if (sNewValue.equals(Condition.ValueType.TEXT.toString())) {
                changeData.getDataEntity().set(KEY_PARAMVALUE, null);
            }
            if (sNewValue.equals(Condition.ValueType.PARAM.toString())) {
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
            }
            this.getView().updateView(KEY_ENTRYENTITY_CONDITION);
        }
    }

    /**
     * Each row gives its left side by splitting the param value, and its operator from the
     * comparison id. A right side is read only for comparisons other than null checks. For
     * example, "2#age" with GREATER, TEXT and "18" gives left node 2, variable age and text 18.
     */
    private void clickCondition(Flow flow) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        List<Condition.Row> conditionRows = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Condition.Row conditionRow = new Condition.Row();
            String param = row.getString(KEY_PARAM);
            // An empty or non-numeric prefix makes parseInt throw NumberFormatException.
            conditionRow.setLeftNodeId(Integer.parseInt(param.split(RefrenceParam.SEPARATOR)[0]));
            conditionRow.setLeftVarName(param.split(RefrenceParam.SEPARATOR)[1]);
            CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(row.getString(KEY_COMPARETYPE));
            conditionRow.setOperator(Condition.Operator.fromCompareTypeEnum(compareTypeEnum));
            if (!compareTypeEnum.equals(CompareTypeEnum.ISNULL) && !compareTypeEnum.equals(CompareTypeEnum.ISNOTNULL)) {
                conditionRow.setValueType(Condition.ValueType.valueOf(row.getString(KEY_VALUETYPE)));
                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.TEXT.toString())) {
                    conditionRow.setText(row.getString(KEY_TEXTVALUE));
                } else if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                    String paramValue = row.getString(KEY_PARAMVALUE);
                    conditionRow.setRightNodeId(Integer.parseInt(paramValue.split(RefrenceParam.SEPARATOR)[0]));
                    conditionRow.setRightVarName(paramValue.split(RefrenceParam.SEPARATOR)[1]);
                }
            }
            conditionRows.add(conditionRow);
        }

        Transfer transfer = flow.findTransferById(getNodeId());
        // An existing Condition object is reused and only its rows are replaced; an empty grid
        // removes the condition from the transfer.
        Condition condition = transfer.getCondition();
        if (!conditionRows.isEmpty()) {
            if (condition == null) {
                condition = new Condition();
                transfer.setCondition(condition);
            }
            condition.setConditionRows(conditionRows);
        } else {
            transfer.setCondition(null);
        }
    }

    private void sendConditionNodeName(boolean bHasCondition) {
        // The form's name value is sent only when conditions exist; otherwise an empty string goes
        // to the custom control.
        String nodeName = bHasCondition ? this.getModel().getValue("name").toString() : "";
        sendNodeNameToCustomControl(nodeName);
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId) {
        // The result starts as a pass with an empty message and becomes an error only when check
        // returns text.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        clickCondition(flow);
    }

    /**
     * Sends the node name before validating, then returns a message for the first incomplete row,
     * numbered from 1; a third row missing its comparison gives row 3. Null checks skip the value
     * checks, and a TEXT row may have an empty text value, since only PARAM rows require a value.
     */
    private String check() {
        DynamicObjectCollection rowConditions = this.getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        this.sendConditionNodeName(!rowConditions.isEmpty());
        for (int i = 0; i < rowConditions.size(); i++) {
            DynamicObject row = rowConditions.get(i);
            if (StringUtils.isEmpty(row.getString(KEY_PARAM)) || StringUtils.isEmpty(row.getString(KEY_COMPARETYPE)))
                return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
            if (!row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNULL.getId()) && !row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNOTNULL.getId())) {
                if (StringUtils.isEmpty(row.getString(KEY_VALUETYPE)))
                    return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
                //值类型为参数时，对应的值不能为空
                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString()) && StringUtils.isEmpty(row.getString(KEY_PARAMVALUE)))
                    return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin"), i + 1);
            }
        }
        // An empty string means every row passed.
        return "";
    }

}
