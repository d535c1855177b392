/*
 * Handles hyperlink clicks in a list of gai_log records. It loads the clicked row's record and
 * branches on the clicked column: a session or trace id opens the gai_log_view form with that id
 * and an origin tag, and the number opens the gai_log bill itself read-only. Both open in a new
 * main tab; clicks on any other column keep the list's default behaviour.
 */
package kd.ai.gai.plugin.trace;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 监控日志列表插件
 */
public class GaiMonitorLogBillListPlugin extends AbstractListPlugin {
    /**
     * Each key serves both as the column name compared with the clicked field and as the property
     * read from the loaded record.
     */
    public static final String KEY_FIELD_SESSION_ID = "sessionid";
    public static final String KEY_FIELD_TRACE_ID = "traceid";
    public static final String KEY_FIELD_NUMBER = "number";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        final String fieldName = args.getFieldName();
        // 获取当前行的主键
        final BillListHyperLinkClickEvent linkClickEvent =
                (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        final Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // The record is loaded before branching, so a click on any hyperlink column costs one
        // read, even one that returns at the else branch.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_log");
        long id = 0;
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_log_view");
        if (KEY_FIELD_SESSION_ID.equals(fieldName)) {
            id = dynamicObject.getLong(KEY_FIELD_SESSION_ID);
            // The origin value tells the view form which kind of id it receives; for example,
            // session id 123 gives the caption 会话详情-123.
            fsp.setCustomParam("origin", "session");
            fsp.setCaption(String.format("会话详情-%s", id));
        } else if (KEY_FIELD_TRACE_ID.equals(fieldName)) {
            id = dynamicObject.getLong(KEY_FIELD_TRACE_ID);
            fsp.setCustomParam("origin", "trace");
            fsp.setCaption(String.format("Trace详情-%s", id));
        } else if (KEY_FIELD_NUMBER.equals(fieldName)) {
            // 以查看状态在新页签中打开日志单据
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("gai_log");
            billShowParameter.setPkId(pkId);
            billShowParameter.setCaption(String.format("监控日志详情-%s", pkId));
            billShowParameter.setBillStatus(BillOperationStatus.VIEW);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Cancelling stops the list's default hyperlink action, so only this tab opens.
            args.setCancel(Boolean.TRUE);
            getView().showForm(billShowParameter);
            return;
        } else {
            // Nothing is cancelled here, so other columns keep their default handling.
            return;
        }
        // Only the session and trace branches reach this point; the number branch cancels the
        // default hyperlink handling itself before it returns.
        args.setCancel(Boolean.TRUE);
        fsp.setCustomParam("id", id);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fsp);
    }
}
