/*
 * Backs the modal form where a user enters a picture, name and description for a new custom agent
 * and confirms it. On load the picture field gets the common system agent's avatar. Clicking the
 * picture area opens the avatar dialog, whose returned JSON updates the picture and stores a
 * background colour in the page cache. Confirming builds a new agent record with org, a code-rule
 * number, defaults and the first active language model, then saves it. The new id goes into the
 * session cache under "LAST_ADD_AGENT_ID" before the form closes, so the list that opened this
 * form can open the record; with no active model, a message is shown and nothing is saved.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.SystemAgentEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiAgentBaseFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GaiAgentBaseFormPlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_PICTURE = "picture";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";
    private static final String KEY_BACKGROUND = "background";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys are registered. click matches the OK key exactly and the picture
        // area by prefix.
        this.addClickListeners(KEY_BTN_OK, KEY_FLEX_PICTURE_CLICK);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase(key, KEY_BTN_OK)) {
            RequestContext rc = RequestContext.get();
            long userOrgId = rc.getOrgId();
            // The same generated id is written to both id and masterid, so the new record is its
            // own master.
            long id = ID.genLongId();
            String picture = (String) this.getModel().getValue(KEY_PICTURE);
            String name = (String) this.getModel().getValue(KEY_NAME);
            OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue(KEY_DESCRIPTION);
            DynamicObject agentDo = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId());
            // The number comes from the agent form's code rule, scoped by the current org id as a
            // string. The same number is also stored as agentname.
            String number = CodeRuleServiceHelper.getNumber(GaiFormIdEnum.GAI_AGENT.getId(), agentDo, String.valueOf(RequestContext.get().getOrgId()));
            agentDo.set("picture", picture);
            agentDo.set("name", name);
            agentDo.set("number", number);
            agentDo.set("agentname", number);
            agentDo.set("description", description);
            agentDo.set("type", AgentTypeEnum.CUSTOM.getId());
            agentDo.set("rolemode", RoleModeEnum.REACT.getId());

            // bgcolor is written by closedCallBack after the avatar dialog returns. If the dialog
            // was never used or left it empty, the save falls back to "#EAF6FF".
            String bgColor = this.getPageCache().get("bgcolor");
            agentDo.set("bgcolor", StringUtils.isNotEmpty(bgColor) ? bgColor : "#EAF6FF");

            agentDo.set("creator", UserServiceHelper.getCurrentUser("id"));
            agentDo.set("id", id);
            agentDo.set("masterid", id);
            // New agents are saved with enable set to the NO value and control strategy ALL.
            agentDo.set("enable", EnableEnum.NO.getKeyStr());
            agentDo.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
            // org, createorg and useorg all take the org of the current request.
            agentDo.set("org", userOrgId);
            agentDo.set("createorg", userOrgId);
            agentDo.set("useorg", userOrgId);
            agentDo.set("llmstyle", LlmStyle.BALANCE.getValue());
            String llmNumber = null;
            String llmName = null;
            List<Map<String, Object>> serviceList = AiccService.getLlmList();
            // Takes the first service whose "active" entry equals Boolean.TRUE; a missing key or
            // any other value is skipped. The order returned by getLlmList decides which model
            // wins.
            for (Map<String, Object> service : serviceList) {
                if (Boolean.TRUE.equals(service.get("active"))) {
                    llmNumber = (String) service.get("number");
                    llmName = (String) service.get("name");
                    break;
                }
            }
            // Returns before any save, so no record is created and the form stays open for the
            // user to retry after configuring a model.
            if (StringUtils.isEmpty(llmNumber)) {
                this.getView().showConfirm(ResManager.loadKDString("未配置语言模型，请进入【AI能力中心】→【服务实例】列表中配置模型API参数。", "GaiAgentFormPlugin_1", "ai-gai-plugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            agentDo.set("llm", llmNumber);
            agentDo.set("llmname", llmName);
            DynamicObject[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{agentDo});
            long orgId = rc.getOrgId();
            // Runs right after the save, whether or not the save returned any objects.
            BaseDataServiceHelper.baseDataAddnewHandler(agentDo, orgId);
            // The id is cached and the form closed only when the save returned at least one
            // object; otherwise the form stays open.
            if (saveObjs != null && saveObjs.length > 0) {
                long pkValue = (Long) saveObjs[0].getPkValue();
                log.info("save success size: {} id:{}", saveObjs.length, pkValue);
                // The list plugin reads and removes this key in its closedCallBack once this form
                // closes.
                SessionCache.get().put("LAST_ADD_AGENT_ID", String.valueOf(pkValue));
                this.getView().close();
            }
        } else if (StringUtils.startsWithIgnoreCase(key, KEY_FLEX_PICTURE_CLICK)) {
            this.showPictureSelector();
        }
    }

    /**
     * 显示头像选择弹窗
     */
    private void showPictureSelector() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
        // Passes the current picture so the dialog can preselect a matching preset or show it as a
        // custom picture.
        fsp.setCustomParam(KEY_PICTURE, this.getModel().getValue(KEY_PICTURE));
        // The action id "picture" is what routes the dialog's result back into closedCallBack
        // below.
        fsp.setCloseCallBack(new CloseCallBack(this, KEY_PICTURE));
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equalsIgnoreCase(KEY_PICTURE, actionId)) {
            // returnData is null when the dialog closed without OK, because the dialog then
            // returns null to its parent; nothing changes in that case.
            JSONObject dataJo = (JSONObject) returnData;
            if (dataJo != null) {
                String picture = dataJo.getString(KEY_PICTURE);
                String background = dataJo.getString(KEY_BACKGROUND);
                // The picture is only updated when a background came back. The background then
                // gets a leading '#', for example "EAF6FF" becomes "#EAF6FF". An empty background
                // still overwrites bgcolor, which makes the later save fall back to the default
                // colour.
                if (StringUtils.isNotEmpty(background)) {
                    this.getModel().setValue(KEY_PICTURE, picture);
                    background = String.format("#%s", background);
                }
                this.getPageCache().put("bgcolor", background);
            }
        }
    }

    /**
     * 设置默认头像
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every new form starts with the common system agent's avatar, so the picture is never
        // empty unless the user clears it.
        this.getModel().setValue(KEY_PICTURE, PictureAvatarService.getPictureByAgentName(SystemAgentEnum.COMMON_AGENT.getAgentName()));
    }
}
