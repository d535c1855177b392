/*
 * Runs the agent list. Before it opens, records whose picture path starts with "/kingdee/" are
 * passed to AgentService.checkPictureIfPreset. A delete is cancelled when any selected agent is
 * referenced by an AGENT-type skill. The "sync" operation runs AgentService.checkAgentVersion
 * under a loading mask. "newagent" opens the base form modally with action "refresh"; on close,
 * the id that form left in the session cache is read and removed, the new record is opened in a
 * new tab for editing, and the list is refreshed.
 */
package kd.ai.gai.plugin.agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.agent.AgentService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

public class GaiAgentListPlugin extends AbstractListPlugin {

    /**
     * Both operation keys are compared case-insensitively against the Donothing operation key in
     * afterDoOperation.
     */
    public static final String KEY_TBL_SYNC = "sync";
    public static final String KEY_NEW_AGENT = "newagent";

    /**
     * 在打开页面之前，检测并更新以“/kingdee/”开头的预设头像的记录。
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only id and picture are loaded. The LIKE pattern "/kingdee/%" is a prefix match on the
        // stored path.
        DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,picture",
                new QFilter("picture", "like", "/kingdee/%").toArray());
        if (agentDoArr != null && agentDoArr.length > 0) {
            for (DynamicObject agentDo : agentDoArr) {
                AgentService.checkPictureIfPreset(agentDo);
            }
        }
    }

    /**
     * 在执行删除操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Delete) {
            Delete delete = (Delete) source;
            ListSelectedRowCollection listSelectedData = delete.getListSelectedData();
            // Skips the check when nothing is selected, letting the delete proceed.
            if (listSelectedData != null && listSelectedData.size() > 0) {
                Object[] pkArray = listSelectedData.getPrimaryKeyValues();
                List<Long> usedAgentIdList = new ArrayList<>(3);
                // Finds skills of type AGENT whose skillid is one of the selected primary keys.
                // Each matching skill adds its skillid, so an agent used by two skills is listed
                // twice.
                DynamicObjectCollection skillDoc = QueryServiceHelper.query(GaiFormIdEnum.GAI_SKILL.getId(), "id,skillid",
                        new QFilter("skilltype", "=", Skill.Type.AGENT.name()).and("skillid", "in", Arrays.asList(pkArray)).toArray());
                if (skillDoc != null) {
                    for (DynamicObject skillDo : skillDoc) {
                        usedAgentIdList.add(skillDo.getLong("skillid"));
                    }
                }
                // 查询机器人信息
                DynamicObject[] usedAgentDoArr = BusinessDataServiceHelper.load(usedAgentIdList.toArray(),
                        BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());
                // Collects the numbers of the referenced agents for the message shown to the user.
                List<String> numberList = new ArrayList<>(3);
                if (usedAgentDoArr != null) {
                    for (DynamicObject usedAgentDo : usedAgentDoArr) {
                        numberList.add(usedAgentDo.getString("number"));
                    }
                }
                // The whole delete is cancelled, including selected agents no skill uses. For
                // example, with A1 and A2 selected and only A2 used, the tip reads "A2已被使用，不允许删除"
                // and neither is deleted.
                if (CollectionUtils.isNotEmpty(numberList)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%s已被使用，不允许删除", "Common_DELETE_1", "ai-gai-plugin", new Object[0]), StringUtils.join(numberList.toArray(), ",")), 10000);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 在执行操作之后：同步机器人，或点击“新建机器人”显示机器人基本信息填写表单。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_TBL_SYNC)) {
                // 同步机器人记录
                this.getView().showLoading(null);
                AgentService.checkAgentVersion(null);
                this.getView().hideLoading();
            } else if (StringUtils.equalsIgnoreCase(operateKey, KEY_NEW_AGENT)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId(GaiFormIdEnum.GAI_AGENT_BASE.getId());
                // The "refresh" action id ties the base form's close to closedCallBack below.
                fsp.setCloseCallBack(new CloseCallBack(this, "refresh"));
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * “新建机器人”表单关闭后，打开新建的机器人记录并刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equalsIgnoreCase("refresh", actionId)) {
            // 读取并清除新建的机器人ID
            String lastNewAgentId = (String) SessionCache.get().get("LAST_ADD_AGENT_ID");
            // The key is removed immediately, so closing the base form later without saving cannot
            // reopen an earlier agent.
            SessionCache.get().remove("LAST_ADD_AGENT_ID");
            // Empty when the base form closed without a successful save; the list is still
            // refreshed in that case.
            if (lastNewAgentId != null && lastNewAgentId.length() > 0) {
                // 直接查看(打开)机器人记录
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(GaiFormIdEnum.GAI_AGENT.getId());
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The new record opens in EDIT status on a new main tab so the user can keep
                // configuring it.
                billShowParameter.setStatus(OperationStatus.EDIT);
                billShowParameter.setPkId(Long.parseLong(lastNewAgentId));
                this.getView().showForm(billShowParameter);
            }
            ((IListView) this.getView()).refresh();
        }
    }
}
