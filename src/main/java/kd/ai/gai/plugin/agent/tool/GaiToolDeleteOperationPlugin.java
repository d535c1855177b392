/*
 * Runs before the delete transaction and keeps only tools that no assistant references. For each
 * selected row, toolRefValidate searches gai_agent for an assistant whose gai_agent_tool entry
 * points at the tool's primary key. Referenced tools get an error in the operation result and are
 * removed from the selection. If no rows survive, the whole operation is cancelled.
 */
package kd.ai.gai.plugin.agent.tool;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiToolDeleteOperationPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        List<ExtendedDataEntity> passDataEntitys = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : e.getSelectedRows()) {
            //工具引用校验
            if (this.toolRefValidate(dataEntity)) {
                passDataEntitys.add(dataEntity);
            }
        }
        // Survivors are collected first and the selection is rebuilt after the loop, because
        // removing from the list while iterating over it would break the iteration.
        e.getSelectedRows().clear();

        if (passDataEntitys.isEmpty()) {
            // Cancelling is needed because an emptied selection alone would still let the
            // transaction proceed with nothing selected.
            e.cancel = true;
        } else {
            e.getSelectedRows().addAll(passDataEntitys);
        }
    }

    private boolean toolRefValidate(ExtendedDataEntity dataEntity) {
        Object toolId = dataEntity.getDataEntity().getPkValue();
        // This builds the entry field path "gai_agent_tool.tool", so the filter matches assistants
        // that have any tool-entry row pointing at this tool.
        String toolProp = String.format("%s.%s", "gai_agent_tool", "tool");
        QFilter filter = new QFilter(toolProp, "=", toolId);
        DynamicObject assistant = BusinessDataServiceHelper.loadSingle("gai_agent", "id,number,name," + toolProp, new QFilter[]{filter});
        if (assistant != null) {
            String name = assistant.getString("name");
            // Only the name of the one assistant returned is shown, even if other assistants also
            // reference the tool.
            this.addErrMessage(dataEntity, String.format(ResManager.loadKDString("工具已经被助手(%s)关联，不能删除。", "GaiToolDeleteOperationPlugin_1", "ai-gai-plugin", new Object[0]), name));
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        // The error concerns the whole tool record rather than an entry row, so the row index is
        // 0.
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "BeforeExecuteOperationTransactionSample", "is relation", errMsg, errorLevel);
        this.operationResult.addErrorInfo(errInfo);
    }
}
