/*
 * Creates and finds the chat-session Context for assistant panels on form pages. newContextInSlide
 * does the setup: it chooses a session id and panel environment, caches the Context in
 * FlowCacheData under the session id, and records that id in the page cache under chatSessionId.
 * Later calls from the same page use that id to find the context again. The portal and prompt
 * variants set slideEnv and then delegate, and the playground variant reuses an existing context.
 * The remaining methods open lists and bills in new tabs and rebuild cached skill lists from
 * current data.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 对话会话工具
 */
public class GaiUtils {

    /**
     * The page cache key that links a page to its chat session id, and through that to the cached
     * Context.
     */
    private static final String CHAT_SESSION_ID = "chatSessionId";

    private GaiUtils() {
    }

    /**
     * 为页面上的对话面板建会话上下文（未给会话 id 时新建一个）放入缓存，会话 id 写入页面缓存 chatSessionId；
     * 面板环境取页面参数 slideEnv，没有时在业务表单中为侧边面板、否则为首页；页面参数 crossPageData（JSON）为跨页面数据。
     * 首页与侧边的助手面板的上下文即其根页面的上下文，试用面板的只属于其页面
     */
    public static RootPageIdContext newContextInSlide(IFormView view, String chatSessionId) {
        // A null or empty id gets a new one from the chat session sequence.
        String sessionId = StringUtils.isEmpty(chatSessionId) ? String.valueOf(DB.genLongId("t_gai_chat_session")) : chatSessionId;
        Object slideEnv = view.getFormShowParameter().getCustomParam("slideEnv");
        // An explicit slideEnv parameter wins, and an unknown name makes valueOf throw
        // IllegalArgumentException. Otherwise a page with a parent is a side panel, and a
        // top-level page is the home page.
        SLIDEENV env = slideEnv != null ? SLIDEENV.valueOf(slideEnv.toString()) : view.getParentView() != null ? SLIDEENV.BOS_SIDE : SLIDEENV.HOMEPAGE;
        FlowCacheData.putContext(sessionId, new Context(sessionId, RequestContext.get().getCurrUserId(), view.getPageId(),
                getRootPageId(view), RequestContext.get().getGlobalSessionId(), env));
        view.getPageCache().put(CHAT_SESSION_ID, sessionId);
        String crossPageData = view.getFormShowParameter().getCustomParam("crossPageData");
        RootPageIdContext rootPageIdContext = new RootPageIdContext(sessionId,
                toMap(StringUtils.isEmpty(crossPageData) ? null : JSON.parseObject(crossPageData)));
        // Only home and side panels register under the root page, so a prompt-test panel
        // (PLAYGROUND) leaves any root-page context in place.
        if (env == SLIDEENV.HOMEPAGE || env == SLIDEENV.BOS_SIDE) {
            FlowCacheData.putRootPageIdContext(getRootPageId(view), rootPageIdContext);
        }
        return rootPageIdContext;
    }

    /**
     * 门户（首页）上的助手面板：面板环境为首页
     */
    public static RootPageIdContext newContextInPortal(IFormView view) {
        // Setting the parameter first makes newContextInSlide pick HOMEPAGE even if the page has a
        // parent.
        view.getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.HOMEPAGE.name());
        return newContextInSlide(view, null);
    }

    /**
     * 智能体编辑页的试用面板：页面已有会话上下文时沿用，否则新建（面板环境取页面参数 slideEnv）
     */
    public static RootPageIdContext newContextInAgentPlayground(IFormView view) {
        String chatSessionId = view.getPageCache().get(CHAT_SESSION_ID);
        if (FlowCacheData.getContext(chatSessionId) != null) {
            // When reusing, the result carries an empty cross-page map; crossPageData is not read
            // and nothing is registered under the root page.
            return new RootPageIdContext(chatSessionId, toMap(null));
        }
        return newContextInSlide(view, null);
    }

    /**
     * 提示词编辑页：提示词的变量改变后，测试面板开始新的会话（面板环境为提示词测试）
     */
    public static RootPageIdContext newContextInPrompt(IFormView view) {
        view.getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.PLAYGROUND.name());
        return newContextInSlide(view, null);
    }

    /**
     * 面板的初始化配置：显示图标，跨页面数据 switchSide 为 true 时展开面板
     */
    public static GaiInitConfig getInitGaiConfig(Map<String, String> crossPageData, IFormView view, String chatSessionId) {
        Context context = FlowCacheData.getContext(chatSessionId);
        // A Context must already be cached for chatSessionId, because its user id and environment
        // are read. switchSide is true only for "true" in any case; null gives false.
        return new GaiInitConfig(Boolean.TRUE, Boolean.valueOf(crossPageData.get("switchSide")),
                GptPrivacyHelper.isUserAgree(context.getUserId()), context.getSlideenv(), chatSessionId, null, null);
    }

    /**
     * 用户能否打开助手面板：需有AI开发平台许可
     */
    public static boolean canOpenSide(Long userId) {
        return GPTLicenseHelper.hasLicense(userId);
    }

    /**
     * 页面绑定了业务流程（页面参数 processNumber）时启动它，输入为页面参数 processInput，没有时为流程名称
     */
    public static void startProcessIfHas(Context context, IFormView view) {
        String processNumber = view.getFormShowParameter().getCustomParam("processNumber");
        Process process = StringUtils.isEmpty(processNumber) ? null : ProcessService.getProcessByNumber(processNumber);
        // Returns when there is no processNumber or when no process matches it.
        if (process == null) {
            return;
        }
        String input = view.getFormShowParameter().getCustomParam("processInput");
        ChatMessage message = new ChatMessage();
        message.setSkillId(process.getId());
        message.setSkillType(Skill.Type.PROCESS);
        // Without processInput, the process name itself is sent as the user's message.
        message.setUserInput(StringUtils.isEmpty(input) ? process.getName() : input);
        message.setChatSessionId(context.getChatSessionId());
        HandlerFactory.runHandler(context, message);
    }

    /**
     * 记下当前业务页面：助手面板所在的父页面，没有时为根页面
     */
    public static void refreshBizPageId(Context context, IFormView view) {
        context.setBizPageId(bizPageOf(view));
        // Stores the updated context back under its session id, so later getContext calls see the
        // new business page.
        FlowCacheData.putContext(context.getChatSessionId(), context);
    }

    public static String getCurrentBizPageId(IFormView view) {
        Context context = FlowCacheData.getContext(view.getPageCache().get(CHAT_SESSION_ID));
        // Falls back to the page computed from the view when there is no context or it has no
        // business page yet.
        return context == null || context.getBizPageId() == null ? bizPageOf(view) : context.getBizPageId();
    }

    private static String bizPageOf(IFormView view) {
        IFormView parent = view.getParentView();
        return parent == null ? getRootPageId(view) : parent.getPageId();
    }

    /**
     * 根页面：页面的最上层父页面
     */
    public static String getRootPageId(IFormView view) {
        IFormView root = view;
        // Walks up parent views until the top one; a page with no parent is its own root.
        while (root.getParentView() != null) {
            root = root.getParentView();
        }
        return root.getPageId();
    }

    /**
     * 打开应用的实体列表
     */
    public static void openApp(IFormView view, String caption, String appNumber, String source, String entityNumber, String crossPageData) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityNumber);
        parameter.setCaption(caption);
        parameter.setCustomParam("appNumber", appNumber);
        parameter.setCustomParam("source", source);
        parameter.setCustomParam("crossPageData", crossPageData);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 打开单据
     */
    public static void showBillForm(IFormView view, String appId, String billFormId, String billPkId, String crossPageData) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        // billPkId must be numeric; otherwise Long.valueOf throws NumberFormatException.
        parameter.setPkId(Long.valueOf(billPkId));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("appId", appId);
        parameter.setCustomParam("crossPageData", crossPageData);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /**
     * 缓存的技能按当前数据重建：已删除或停用的去掉
     */
    public static List<Skill> buildSkillList(List<Skill> skills) {
        List<Skill> built = new ArrayList<>(skills.size());
        for (Skill skill : skills) {
            // Only AGENT skills load from gai_agent; every other type loads from gai_process.
            String entity = skill.getType() == Skill.Type.AGENT ? "gai_agent" : "gai_process";
            DynamicObject data = BusinessDataServiceHelper.loadSingle(skill.getId(), entity);
            // Skills whose record is gone or whose enable value is not YES are dropped. Kept
            // skills get a fresh number and name from the record, with their id, type and order
            // preserved.
            if (data != null && EnableEnum.YES.getKeyStr().equals(data.getString("enable"))) {
                Skill current = new Skill();
                current.setId(skill.getId());
                current.setNumber(data.getString("number"));
                current.setName(data.getString("name"));
                current.setType(skill.getType());
                built.add(current);
            }
        }
        return built;
    }

    /**
     * JSON 对象转为字符串值的 map，null 时为空 map
     */
    public static Map<String, String> toMap(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        if (json != null) {
            // Values become their toString text, so {"a":1,"b":true} gives "1" and "true"; null
            // values stay null.
            json.forEach((key, value) -> map.put(key, value == null ? null : value.toString()));
        }
        return map;
    }
}
