/*
 * Runs the AI assistant side panel behind a form: it sends the panel's initial configuration to
 * the "gpt_gai" custom control, then handles front-end custom events from "gpt_gai" or "gpt_skill"
 * by switching on RequestActionType in invokeCustomEvent. Per-view state sits in the page cache
 * (the chat session id, panel visibility, a cached skill list, an agreement-dialog flag), while
 * per-session state is a Context held in FlowCacheData under the chat session id, which most
 * branches load before calling a service. Answers go back either at once, through setData on the
 * control that raised the event when the result map is non-empty, or later through
 * WebSocketService pushes addressed by the Context's assistant, root and global page/session ids.
 * Any exception thrown while dispatching is caught in customEvent and sent back to the same
 * control as an error payload.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.code.GaiExceptionUtil;
import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.Result;
import kd.ai.gai.core.engine.RootPageIdContext;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Gets customEvent and closedCallBack from the form framework; it has no instance fields, so all
 * state between events lives in the page cache or in FlowCacheData.
 */
public class AbstractGaiAssistantPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key holding the panel's side-switch state as the string form of a Boolean;
     * assistantFormInit writes it from GaiInitConfig.getSwitchSide, and each statusChanged event
     * overwrites it with the front end's gaiShowStatus value.
     */
    protected static final String CONTROL_VISIBLE_STATUS = "control_visible_status";
    private static final Log log = LogFactory.getLog(AbstractGaiAssistantPlugin.class);
    /**
     * Page-cache key read by the getTempSkillList event; its value is parsed as a JSON array of
     * Skill objects, and when it is absent or empty the default list from SkillService is used.
     */
    public static final String TEMP_SKILL_LIST = "skill_id_list_cache";

    /**
     * Builds or rebinds the session Context for this view, derives the init config from the
     * context's cross-page data, turns the config off when the user may not open the side panel,
     * sends it to "gpt_gai" and records the resulting switch state.
     */
    public void assistantFormInit(IFormView formView, String chatSessionId) {
        Long userId = RequestContext.get().getCurrUserId();
        RootPageIdContext rootPageIdContext = GaiUtils.newContextInSlide(formView, chatSessionId);
        Map<String, String> crossPageData = rootPageIdContext.getData();
        // The config is built for the session id carried by the returned context rather than for
        // the argument itself.
        GaiInitConfig gaiInitConfig = GaiUtils.getInitGaiConfig(crossPageData, formView, rootPageIdContext.getChatSessionId());

        // When canOpenSide is false both the icon and the side switch are turned off; the license
        // message is shown only inside the form designer, so ordinary pages simply hide the panel.
        boolean permissionShow = GaiUtils.canOpenSide(userId);
        if (!permissionShow) {
            gaiInitConfig.setShowIcon(Boolean.FALSE);
            gaiInitConfig.setSwitchSide(Boolean.FALSE);
            if (isFormDev(formView)) {
                log.info("GAI TEMP show tips");
                formView.showMessage(ResManager.loadKDString("当前功能依赖AI开发平台许可，请联系管理员。", "gai.plugin.000011",
                    "ai-gai-core"));
            }
        }

        // Forms without a "gpt_gai" control return null here, and no initial payload is sent.
        CustomControl ctrl = this.getControl("gpt_gai");
        if (ctrl != null) {
            ctrl.setData(ResultVoHelper.buildInitial(gaiInitConfig));
        }
        // Written after the permission check, so a user without permission gets "false" stored as
        // the visibility status.
        formView.getPageCache().put(CONTROL_VISIBLE_STATUS, String.valueOf(gaiInitConfig.getSwitchSide()));
    }

    /**
     * True only when the show parameter's custom "formId" equals "bos_devpn_formdesign"; a missing
     * or empty value gives false.
     */
    public static boolean isFormDev(IFormView formView) {
        String formId = formView.getFormShowParameter().getCustomParam("formId");
        if (StringUtils.isNotEmpty(formId) && formId.equals("bos_devpn_formdesign")) {
            return true;
        }
        return false;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        // Events from any other control key are ignored. Failures inside dispatch, including an
        // unknown event name rejected by valueOf or malformed JSON arguments, are logged, shown as
        // an error notification and returned to the same control as an ERR_ASSISTANT payload.
        if (key.equals("gpt_gai") || key.equals("gpt_skill")) {
            try {
                invokeCustomEvent(eventName, eventArgs, key);
            } catch (Exception ex) {
                log.error(ex);
                String message = ex.getMessage();
                this.getView().showErrorNotification(message);
                // The page-cache session id is used here because the request's own id may never
                // have been parsed.
                String chatSessionId = this.getChatSessionId();
                Map<String, Object> resultMap = ResultVoHelper.buildErrMsg(GaiExceptionUtil.buildExtMsgErr(GaiErrorCode.ERR_ASSISTANT, message), chatSessionId);
                CustomControl customControl = this.getControl(key);
                customControl.setData(resultMap);
            }
        }
    }

    /**
     * 解析事件并根据不同的事件名称执行相应的逻辑
     * 这个方法是事件处理的核心，它根据传递进来的事件名称和事件参数来决定执行哪个具体的操作
     * 方法会根据具体的事件名称，执行不同的业务逻辑，同时生成相应的返回数据
     * 这些数据最终会被设置到对应的 CustomControl 中，实现与前端的交互
     */
    private void invokeCustomEvent(String eventName, String eventArgs, String controlKey) {
        // 将传入的事件名称字符串转换为 RequestActionType 枚举类型，以便在 switch 中使用
        RequestActionType requestActionType = RequestActionType.valueOf(eventName);

        // 将传入的 JSON 字符串事件参数解析为 JSONObject 以便进一步处理
        JSONObject requestData = JSON.parseObject(eventArgs);

        // 获取用于返回结果的自定义控件引用，这里的 controlKey 用来标识具体的控件
        CustomControl customControl = this.getControl(controlKey);

        // Starts empty; branches that answer by WebSocket push or do not answer at all (forward,
        // statusChanged, getAgentList and others) leave it empty, so the final setData is skipped
        // for them.
        Map<String, Object> resultMap = new HashMap<>();

        // 获取请求中的会话 ID。如果为空且请求的事件类型不是 newChat，则获取当前页面的会话 ID
        String chatSessionId = requestData.getString("id");
        // The request's "id" wins; only when it is empty does the page-cache id fill in, except
        // for newChat, where an empty id is kept so that a fresh session gets created.
        if (StringUtils.isEmpty(chatSessionId) && !StringUtils.equalsIgnoreCase(requestActionType.name(), RequestActionType.newChat.name())) {
            chatSessionId = this.getChatSessionId();
        }
        // 会话没有上下文（已保存的会话）或属于别的面板时，把会话绑定到本面板，同打开在旧会话上的面板
        Context bound = FlowCacheData.getContext(chatSessionId);
        // Skipped while the id is still empty, which is the case for newChat and for initial
        // without an id; those branches create their own context below.
        if (StringUtils.isNotEmpty(chatSessionId) && (bound == null || !this.getView().getPageId().equals(bound.getAssistantPageId()))) {
            GaiUtils.newContextInSlide(this.getView(), chatSessionId);
        }

        // Stays null for branches that never load a context (newChat, openWorkFlow, showBillForm,
        // forward and others), so those branches must not dereference it.
        Context context = null;
        // 根据传入的事件类型执行对应的操作
        switch (requestActionType) {

            case initial:
                // With no session id, a context is created and the id is then read back from the
                // page cache, relying on newContextInSlide to have stored one there.
                if (StringUtils.isEmpty(chatSessionId)) {
                    GaiUtils.newContextInSlide(this.getView(), chatSessionId);
                    chatSessionId = this.getChatSessionId();
                }
                context = FlowCacheData.getContext(chatSessionId);

                // 初始化事件：准备页面数据并构造返回结果
                GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
                // Expects a context for the session; the user's consent comes from the context's
                // user id, and a tenant without consent still gets a config, only with the icon
                // hidden.
                gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(context.getUserId()));
                if (!GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId())) {
                    gaiInitConfig.setShowIcon(Boolean.FALSE);
                }
                // 创建包含初始化参数的结果
                resultMap = ResultVoHelper.buildInitial(gaiInitConfig);

                // Stores the context again under the session id before any business process for it
                // is started.
                FlowCacheData.putContext(chatSessionId,context);

                //初始化时启动业务流程
                GaiUtils.startProcessIfHas(context,this.getView());
                break;
            // Creates a session context from the request id (normally empty) and returns the id
            // now held in the page cache as {"id": ...}, so the front end can switch to the new
            // session.
            case newChat:
                // 创建新会话事件：初始化新的会话上下文并返回相关信息
                GaiUtils.newContextInSlide(this.getView(), chatSessionId);
                chatSessionId = this.getChatSessionId();
                JSONObject dataJo = new JSONObject();
                dataJo.put("id", chatSessionId);
                resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo);
                break;
            case chat:
                // 聊天事件：解析聊天内容并调用相关的 AI 服务，最后将结果返回给前端
                context = FlowCacheData.getContext(chatSessionId);

                // 初始化 Result 对象，用于保存聊天处理后的结果
                Result result = null;

                // 提取控件 ID
                String controlIds = (String) requestData.getOrDefault("controlIds", "");

                // 提取技能 ID 和技能类型
                String skillIdString = (String) requestData.getOrDefault("skillId", "");
                // Unlike the other fields the skill type has no default, so an absent value stays
                // null.
                String skillTypeString = (String) requestData.getOrDefault("skillType", null);

                // 提取用户输入内容
                String input = (String) requestData.getOrDefault("input", "");

                // 未指定技能时，按流程 ID 或流程编码确定流程技能
                if(StringUtils.isEmpty(skillIdString)){
                    // With no skillId the request is treated as a process call: processId is used
                    // directly, otherwise processNumber is looked up. For example skillId "" with
                    // processNumber "P01" resolving to id 123 gives skillIdString "123"; if
                    // nothing is found, skillIdString becomes null while the type is still forced
                    // to PROCESS.
                    String processId = (String) requestData.getOrDefault("processId", "");
                    if (StringUtils.isEmpty(processId)){
                        String processNumber = (String) requestData.getOrDefault("processNumber", "");
                        if(!StringUtils.isEmpty(processNumber)){
                            kd.ai.gai.core.domain.dto.Process process = ProcessService.getProcessByNumber(processNumber);
                            if(process!=null){
                                processId = process.getId()+"";
                            }

                        }
                    }
                    skillIdString = StringUtils.isEmpty(processId) ? null : processId;
                    skillTypeString = Skill.Type.PROCESS.toString();
                    log.info("processNumber skillIdString  {}",skillIdString);
                }

                // An unknown type name or a non-numeric skill id throws here, and the exception
                // reaches customEvent's error handling.
                Skill.Type skillType = StringUtils.isEmpty(skillTypeString) ? null : Skill.Type.valueOf(skillTypeString);
                Long skillId = StringUtils.isEmpty(skillIdString) ? null : Long.valueOf(skillIdString);


                // Only when no skill was resolved and the context's assistant has promptId 0 is it
                // replaced by the default assistant, or by an empty Assistant when no default
                // exists; a null assistant is left as it is.
                if (StringUtils.isEmpty(skillIdString) && context.getAssistant() != null && context.getAssistant().getPromptId() == 0) {

                    Assistant assistant = AssistantService.getDefault();
                    assistant = (assistant == null ? new Assistant() : assistant);
                    context.setAssistant(assistant);
                }

                // 创建 ChatMessage 对象并设置相关属性
                ChatMessage chatMessage = new ChatMessage();
                // A missing skill id is sent as 0.
                chatMessage.setSkillId(skillId == null ? 0 : skillId);  //技能 id
                chatMessage.setSkillType(skillType);
                chatMessage.setUserInput(input);
                chatMessage.setChatSessionId(chatSessionId);
                // Passes the control ids as the only entry of an immutable single-entry map.
                chatMessage.setInParaMap(Collections.singletonMap("controlIds", controlIds));
                // Updates the context's business page id from this view before the handler runs.
                GaiUtils.refreshBizPageId(context, this.getView());
                try {
                    result = HandlerFactory.runHandler(context, chatMessage);
                    // FAKE_OK is shown to the user as an LLM_ERROR whose message comes from the
                    // result; any other non-OK code is returned as it is. Both paths push
                    // waiting-done so the front end leaves its waiting state, while an OK result
                    // leaves the map empty and nothing is set on the control here.
                    if (result.getErrorCode().equals(Errors.FAKE_OK)) {
                        // 构造假的错误消息
                        resultMap = ResultVoHelper.buildFakeErrMsg(Errors.LLM_ERROR.getCode(), result.getErrorCode().getMessage(), chatSessionId);
                        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(),
                            context.getRootPageId(), context.getGlobalSessionId(), chatSessionId);
                    } else if (!result.getErrorCode().equals(Errors.OK)) {
                        // 构造错误消息
                        resultMap = ResultVoHelper.buildErrMsg(result.getErrorCode().getCode(), result.getErrorCode().getMessage(), chatSessionId);
                        // 发送等待完成的推送消息
                        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(),
                            context.getRootPageId(), context.getGlobalSessionId(), chatSessionId);
                    }

                } catch (KDBizException e) {
                    // Business exceptions report the code and message of their error code, not
                    // e.getMessage(); every failure path in this branch, including the generic one
                    // below, pushes waiting-done as well.
                    log.info("调用出现异常({})：{}", e.getErrorCode().getCode(), e.getMessage());
                    resultMap = ResultVoHelper.buildErrMsg(e.getErrorCode().getCode(), e.getErrorCode().getMessage(), chatSessionId);
                    WebSocketService.pushWaitingDone(null, context.getAssistantPageId(),
                        context.getRootPageId(), context.getGlobalSessionId(), chatSessionId);
                } catch (Exception e) {
                    log.info("调用 出现异常：{}", e.getMessage());
                    resultMap = ResultVoHelper.buildErrMsg(Errors.internalError(e.getMessage()).getCode(), e.getMessage(), chatSessionId);
                    WebSocketService.pushWaitingDone(null, context.getAssistantPageId(),
                        context.getRootPageId(), context.getGlobalSessionId(), chatSessionId);
                }
                break;
            // Passes the request fields to openApp unchanged and returns no payload.
            case openWorkFlow:
                // 打开工作流事件：解析参数并打开相关应用
                String crossPageData = requestData.getString("crossPageData");
                String appNumber = (String) requestData.get("appNumber");
                String source = (String) requestData.get("source");
                String entityNumber = (String) requestData.get("entityNumber");
                String caption = (String) requestData.get("caption");
                GaiUtils.openApp(this.getView(), caption, appNumber, source, entityNumber, crossPageData);
                break;
            // getSkillList has no body of its own and falls through, so it is handled exactly like
            // getProcessList.
            case getSkillList:
                // 获取技能列表
            case getProcessList:
                //参数groupIds是分组id的集合，如果为空获取所有
                context = FlowCacheData.getContext(chatSessionId);
                Object groupIds = requestData.get("groupIds");
                // Without groupIds the context's own skill list is used, after refreshing the
                // business page id; with groupIds, processes are loaded by group instead.
                if (groupIds == null) {
                    GaiUtils.refreshBizPageId(context, this.getView());
                    // get all
                    List<Skill> processDataList = context.getSkillList();
                    log.info("processDataIDList: {}", processDataList.stream().map(Skill::getId).collect(Collectors.toSet()).toString());

                    // 按许可过滤技能列表
                    processDataList = getSkillListByCheckLic(context, processDataList);
                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                } else {
                    // 按分组获取流程数据
                    JSONArray arr = (JSONArray) groupIds;
                    List<Long> groupIdList = new ArrayList<>(arr.size());
                    for (Object item : arr) {
                        groupIdList.add(Long.valueOf((String) item));
                    }
                    List<Skill> processDataList = ProcessService.getProcessListDataByGroupIds(groupIdList.toArray(new Long[]{}));
                    log.info("processDataIDList: {}", processDataList.stream().map(Skill::getId).collect(Collectors.toSet()).toString());

                    // 按许可过滤技能列表
                    processDataList = getSkillListByCheckLic(context, processDataList);

                    resultMap = ResultVoHelper.buildProcessList(processDataList);
                }
                break;
            case getTempSkillList:
                // 根据缓存中的技能 ID 列表，获取并返回相应的技能列表
                String tempSkillListJson = this.getView().getPageCache().get(TEMP_SKILL_LIST);
                List<Skill> skillList = new ArrayList<>();
                // A cached list is passed through GaiUtils.buildSkillList before it is returned;
                // the fallback calls SkillService.getList with two null arguments.
                if (StringUtils.isNotEmpty(tempSkillListJson)) {
                    List<Skill> tempSkillList = JSON.parseObject(tempSkillListJson, new TypeReference<List<Skill>>() {
                    });
                    skillList = GaiUtils.buildSkillList(tempSkillList);
                } else {
                    // 若缓存中没有技能 ID 列表，则获取默认的技能列表
                    skillList = SkillService.getList(null,null);
                }
                resultMap = ResultVoHelper.buildProcessList(skillList);
                break;
            case stopStream:
                // An empty flowId is sent as 0. The branch returns at once, so the control never
                // receives a payload for a stop request.
                context = FlowCacheData.getContext(chatSessionId);
                String taskId = requestData.getString("taskId");
                String flowId = requestData.getString("flowId");
                // 停止当前流程（用户手动停止）
                StopStreamMessage stopStreamMessage = new StopStreamMessage();
                stopStreamMessage.setTaskId(taskId);
                stopStreamMessage.setFlowId(StringUtils.isEmpty(flowId) ? 0 : Long.parseLong(flowId));
                HandlerFactory.runHandler(context, stopStreamMessage);
                return;

            case showBillForm:
                // 解析参数并打开单据表单
                String appId = requestData.getString("appId");
                String billFormId = requestData.getString("billFormId");
                String billPkId = requestData.getString("billPkId");
                String crossPageData4Bill = requestData.getString("crossPageData");

                // All three of appId, billFormId and billPkId are required; if any is empty an
                // INPUT_NOT_EMPTY_ERROR payload is returned and break skips opening the form.
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(billFormId) || StringUtils.isEmpty(billPkId)) {
                    resultMap = ResultVoHelper.buildErrMsg(Errors.INPUT_NOT_EMPTY_ERROR, chatSessionId);
                    break;
                }
                GaiUtils.showBillForm(this.getView(), appId, billFormId, billPkId, crossPageData4Bill);
                break;
            case forward:
                // 转发事件：执行缓存的前端指令并回调后端处理
                ForwardType forwardType = ForwardType.valueOf(requestData.getString("type"));
                if (ForwardType.javaAction == forwardType) {
                    // The action list and the forward message are not sent in the request; the
                    // request only names the page-cache keys under which they were stored.
                    String actionString = this.getView().getPageCache().get(requestData.getString("actionKey"));
                    String forwardMsgString = this.getView().getPageCache().get(requestData.getString("forwardMsgKey"));
                    String bizPageId = GaiUtils.getCurrentBizPageId(this.getView());

                    // Cached actions are replayed on the current business page through the client
                    // proxy; the forward message is handed to HandlerFactory.callback even when no
                    // actions were cached.
                    if (StringUtils.isNotEmpty(actionString)) {
                        List<Object> actionResult = SerializationUtils.fromJsonString(actionString, List.class);
                        Map<String, Object> arg = new HashMap<>(3);
                        arg.put("pageId", bizPageId);
                        arg.put("actions", actionResult);
                        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                        // sendDynamicFormAction用来给指定pageId的页面发送操作指令
                        proxy.addAction("sendDynamicFormAction", arg);
                    }
                    ForwardMessage forwardMessage = JSON.parseObject(forwardMsgString, ForwardMessage.class);
                    HandlerFactory.callback(forwardMessage);
                }
                break;
            case statusChanged:
                // Stores the panel visibility reported by the front end under the same key that
                // assistantFormInit writes.
                this.getView().getPageCache().put(CONTROL_VISIBLE_STATUS, requestData.getString("gaiShowStatus"));
                break;
            case showAgreement:
                showUserAgreement();
                break;
            case showTenantAgreement:
                showTenantAgreement();
                break;
            case showAboutCosmic:
                showAboutCosmic();
                break;
            //获取智能体广场列表
            case getAgentList:
                // Checks the agent version for the session before loading the agent page; the page
                // is pushed over WebSocket and not set on the control.
                context = FlowCacheData.getContext(chatSessionId);
                PageQuery pageQuery = parsePageQuery(requestData);
                AgentService.checkAgentVersion(context.getChatSessionId());
                PageResult<AgentSample> agentPage = AgentService.getAgentSamplePage(pageQuery);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.getAgentList.name(), agentPage);
                break;
            //获取对话列表
            case getChatInfoList:
                context = FlowCacheData.getContext(chatSessionId);
                // Reuses the pageQuery variable declared in the getAgentList case, since every
                // case shares the switch scope.
                pageQuery = parsePageQuery(requestData);
                PageResult<ChatSessionDTO> chatInfoPage = ChatService.getChatSessionPage(pageQuery);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.getChatInfoList.name(), chatInfoPage);
                break;
            //获取消息详情
            case getChatItemList:
                context = FlowCacheData.getContext(chatSessionId);
                pageQuery = parsePageQuery(requestData);
                // Messages are paged for the session id resolved above, not for one taken from the
                // page query.
                PageResult<ChatMessageDTO> chatMessagePage = ChatService.getChatMessagePage(chatSessionId, pageQuery);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.getChatItemList.name(), chatMessagePage);
                break;
            //重命名会话
            case renameChat:
                context = FlowCacheData.getContext(chatSessionId);
                renameChat(requestData, context);
                break;
            //删除会话
            case deleteChat:
                context = FlowCacheData.getContext(chatSessionId);
                deleteChat(requestData, context);
                break;
            //点赞点踩
            case saveMsgFeedback:
                context = FlowCacheData.getContext(chatSessionId);
                saveMsgFeedback(requestData, context);
                break;
            //终止智能体
            case agentCancel:
                // "runId" is required; a missing or non-numeric value makes parseLong throw.
                long runId = Long.parseLong(requestData.getString("runId"));
                ChatService.agentCancel(chatSessionId, runId);
                break;
            //上传文件
            case saveFile:
                saveFile(requestData);
                break;
            case showForm:
                // The whole request object is mapped onto FormAnnotation.
                FormAnnotation formAnnotation = requestData.toJavaObject(FormAnnotation.class);
                AnnotationService.showFormByAnnotation(this.getView(), formAnnotation);
                break;
            case showNotification:
                showNotification(requestData);
                break;
            default:
                // Unlisted action types produce an empty map, so nothing is sent back.
                resultMap = new HashMap<>();
        }

        // 如果 resultMap 不为空，将结果设置到自定义控件中
        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }
    }

    // 需要校验许可时，只保留已分配许可的技能
    private static List<Skill> getSkillListByCheckLic(Context context, List<Skill> processDataList) {
        if (Context.needCheckLicense(context)) {
            Set<Long> processIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.PROCESS).map(Skill::getId).collect(Collectors.toSet());
            Set<Long> agentIdList = processDataList.stream().filter(skill -> skill.getType() == Skill.Type.AGENT).map(Skill::getId).collect(Collectors.toSet());
            Set<Long> usedSkillIdList  = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), agentIdList);
            usedSkillIdList.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), processIdList));
            log.info("usedSkillIdList: {}", usedSkillIdList.toString());
            processDataList = processDataList.stream().filter(skill -> usedSkillIdList.contains(skill.getId())).collect(Collectors.toList());
        }
        return processDataList;
    }

    /**
     * Reads the session id kept in the page cache; it is null if nothing has been stored yet.
     */
    protected String getChatSessionId() {
        return this.getView().getPageCache().get("chatSessionId");
    }

    private void showNotification(JSONObject requestData) {
        // The method defaults to a tip notification, and the duration defaults to 3500 ms. The
        // duration is parsed from its string form, so both 5000 and "5000" give 5000. The error
        // variant ignores the duration, and an unrecognized method shows nothing.
        String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
        int duration = Integer.parseInt(requestData.getOrDefault("duration", "3500") + "");
        String msg = requestData.getString("msg");
        if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
            this.getView().showTipNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
            this.getView().showSuccessNotification(msg, duration);
        } else if (org.apache.commons.lang3.StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
            this.getView().showErrorNotification(msg);
        }
    }

    private void saveFile(JSONObject requestData) {
        FileMetadata fileMetadata = requestData.toJavaObject(FileMetadata.class);
        // Uploads from this panel are always tagged with the USER purpose, whatever the request
        // says.
        fileMetadata.setPurpose(PurposeEnum.USER.getId());
        // 文件大小上限 10M
        if (fileMetadata.getFileSize() > 10485760L) {
            this.getView().showTipNotification(ResManager.loadKDString("文件大小不允许超过10M。", "GaiAgentFormPlugin_3",
                "ai-gai-plugin"));
            return;
        }
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(fileMetadata.getName());
        fileInfo.setFileSize(fileMetadata.getFileSize());
        fileInfo.setFileType(fileMetadata.getFileType());
        fileInfo.setFileUrl(fileMetadata.getFileUrl());
        // The saved FileInfo supplies the id, the final URL and the preview URL, which are copied
        // back onto the metadata that is pushed to the front end.
        fileInfo = FileService.save(fileInfo);
        fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
        fileMetadata.setFileUrl(fileInfo.getFileUrl());
        fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());
        // The push targets the page-cache session rather than a session named in the request.
        String chatSessionId = getChatSessionId();
        Context context = FlowCacheData.getContext(chatSessionId);
        WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.saveFileResult.name(), fileMetadata);
    }

    /**
     * Soft-deletes a chat session by setting "enable" to NO, and only when the record exists and
     * belongs to the current user; otherwise nothing happens and nothing is pushed.
     */
    private void deleteChat(JSONObject requestData, Context context) {
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if (chatInfoDo != null && chatInfoDo.getLong("userid") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("enable", EnableEnum.NO.getKeyStr());
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                // The echoed request carries the panel's current session id under "id" so the
                // front end can match the push.
                requestData.put("id", context.getChatSessionId());
                log.info("delete success size: {}", saveObjs.length);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.deleteChat.name(), requestData);
            }
        }
    }

    /**
     * Renames a chat session under the same ownership rule as deleteChat, and on a successful save
     * echoes the request back with the panel's session id.
     */
    private void renameChat(JSONObject requestData, Context context) {
        long sessionId = Long.parseLong(requestData.getString("sessionId"));
        String title = requestData.getString("title");
        DynamicObject chatInfoDo = BusinessDataServiceHelper.loadSingle(sessionId, GaiFormIdEnum.GAI_CHAT_SESSION.getId());
        if (chatInfoDo != null && chatInfoDo.getLong("userid") == RequestContext.get().getCurrUserId()) {
            chatInfoDo.set("name", title);
            Object[] saveObjs = SaveServiceHelper.save(new DynamicObject[]{chatInfoDo});
            if (saveObjs != null && saveObjs.length > 0) {
                requestData.put("id", context.getChatSessionId());
                log.info("save success size: {}", saveObjs.length);
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.renameChat.name(), requestData);
            }
        }
    }

    private void saveMsgFeedback(JSONObject requestData, Context context) {
        Feedback feedback = JSONObject.parseObject(requestData.toJSONString(), Feedback.class);
        // Feedback content longer than 255 characters is rejected with an error notification and
        // not saved.
        if ((StringUtils.length(feedback.getContent()) > 255)) {
            this.getView().showErrorNotification(ResManager.loadKDString(String.format("内容长度不允许超过%s。", 255), "AbstractGaiAssistantPlugin_0", "ai-gai-plugin"));
            return;
        }
        // Each saved feedback item is pushed on its own; an item without an id is given the
        // panel's session id before it is pushed.
        List<Feedback> feedbackList = ChatService.saveChatMsgFeedback(feedback);
        if (feedbackList != null) {
            for (Feedback feedbackItem : feedbackList) {
                if (StringUtils.isEmpty(feedbackItem.getId())) {
                    feedbackItem.setId(context.getChatSessionId());
                }
                WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(), ResultActionType.saveMsgFeedback.name(), feedbackItem);
            }
        }
    }

    private PageQuery parsePageQuery(JSONObject requestData) {
        PageQuery pageQuery = new PageQuery();
        // lastId defaults to 0 and is parsed from its string form, so "35" and 35 both give 35.
        // pageSize defaults to 20 but must arrive as a JSON integer because of the cast.
        long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
        int pageSize = (Integer) requestData.getOrDefault("pageSize", 20);
        String searchKey = requestData.getString("searchKey");
        pageQuery.setPageSize(pageSize);
        pageQuery.setSearchKey(searchKey);
        pageQuery.setLasId(lastId);
        return pageQuery;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The "showAgreement" flag is cleared on every close so that showUserAgreement can open
        // the dialog again.
        String actionId = evt.getActionId();
        this.getView().getPageCache().remove("showAgreement");
        if ("agreementClose".equals(actionId)) {
            CustomControl customControl = this.getControl("gpt_gai");
            Object returnData = evt.getReturnData();
            // Only the "agreementClose" callback is handled. A null return value (dialog
            // dismissed) sends nothing; any value other than userAgree or userDisagree still sends
            // a config with the agreement flag left unset.
            if (returnData == null) {
                return;
            }
            String chatSessionId = this.getView().getPageCache().get("chatSessionId");
            GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
            if ("userAgree".equals(returnData)) {
                gaiInitConfig.setUserAgree(true);
            } else if ("userDisagree".equals(returnData)) {
                gaiInitConfig.setUserAgree(false);
            }
            Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
            customControl.setData(resultMap);
        }
    }

    /**
     * Opens the tenant privacy agreement as a read-only modal on the parent view with no close
     * callback, then sends the form action so the parent's client shows it.
     */
    private void showTenantAgreement() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_privacy_agreement");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("agreementType", PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT.getKey());
        showParameter.setStatus(OperationStatus.VIEW);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }

    private void showUserAgreement() {
        // The page-cache flag stops a second dialog while one is open; closedCallBack clears it.
        String pageId = this.getView().getPageCache().get("showAgreement");
        if (StringUtils.isNotEmpty(pageId)) {
            return;
        }
        this.getView().getPageCache().put("showAgreement", "true");
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_privacy_agreement");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("agreementType", PrivacyAgreementType.USER_PRIVACY_POLICY.getKey());
        Context context = FlowCacheData.getContext(getChatSessionId());
        //在Viewer中，或者在SideForm中
        IFormView baseView;
        // When the context's slide environment starts with "BOS", the dialog opens on the parent
        // view and its close goes to ShowCloseCallBack with this page id; otherwise it opens on
        // this view and returns to this plugin's closedCallBack as "agreementClose".
        if (context.getSlideenv().toString().startsWith("BOS")) {
            fsp.setCloseCallBack(new CloseCallBack(ShowCloseCallBack.class.getName(), getView().getPageId()));
            baseView = this.getView().getParentView();
        } else {
            fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
            baseView = this.getView();
        }
        baseView.showForm(fsp);
        getView().sendFormAction(baseView);
    }

    /**
     * Opens the "about" form as a modal on the parent view and sends the form action so the
     * parent's client shows it.
     */
    private void showAboutCosmic() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("gai_about_cosmic");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        IFormView baseView = this.getView().getParentView();
        baseView.showForm(showParameter);
        this.getView().sendFormAction(baseView);
    }
}
