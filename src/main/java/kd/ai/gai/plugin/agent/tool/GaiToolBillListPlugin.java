/*
 * Guards the copy (clone) operation on the tool list before it runs. The operation is cancelled
 * with a tip when no row or more than one row is selected. With exactly one row, the tool record
 * is loaded by its primary key, and the copy is cancelled if its tool_type is the preset agent
 * type. Any other operation key passes through untouched.
 */
package kd.ai.gai.plugin.agent.tool;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiToolBillListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // 克隆
        if (StringUtils.equalsIgnoreCase(operationKey, "copy")) {
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (count == 0) {
                evt.setCancel(Boolean.TRUE);
                // 请选择要执行的数据。
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "GaiToolBillListPlugin_1", "ai-gai-plugin", new Object[0]), 3000);
                return;
            } else if (count > 1) {
                // 不支持批量复制，请重新选择数据。
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "GaiToolBillListPlugin_2", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }

            // This is reached only when exactly one row is selected, so index 0 is that row.
            ListSelectedRow row = selectedRows.get(0);
            Object pk = row.getPrimaryKeyValue();
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, "gai_tool");
            String toolType = tool.getString("tool_type");
            // Only the preset agent type is blocked from copying; every other tool type, including
            // third-party OpenAPI tools, may be copied.
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // 预置工具不支持复制，请重新选择数据。
                this.getView().showTipNotification(ResManager.loadKDString("预置工具不支持复制，请重新选择数据。", "GaiToolBillListPlugin_3", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
            }
        }
    }
}
