/*
 * Serves the chat panel: pages sessions and messages, records message feedback, and starts or
 * stops agent runs. Paging uses the last id as cursor: page fetches ids below it newest first,
 * keeping one extra row, and result turns rows into a PageResult; AgentService reuses both
 * helpers. A run is started as a background task keyed by its run id, and agentCancel sends a stop
 * message with that same id through the session's cached context.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.ChatSessionDTO;
import kd.ai.gai.core.domain.dto.agent.Feedback;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.AgentHandler;
import kd.ai.gai.core.engine.message.StopStreamMessage;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.WebSocketService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 对话服务：会话与消息的分页、消息评价、智能体的对话与终止运行
 */
public class ChatService {

    private static final String ENTITY_MESSAGE = "gai_chat_message";

    private ChatService() {
    }

    /**
     * 当前用户未删除的会话，新的在前；按名称搜索
     */
    public static PageResult<ChatSessionDTO> getChatSessionPage(PageQuery pageQuery) {
        // Sessions are limited to the current user and to those whose enable value is yes.
        QFilter filter = new QFilter("userid", "=", RequestContext.get().getCurrUserId())
                .and("enable", "=", EnableEnum.YES.getKeyStr());
        if (StringUtils.isNotEmpty(pageQuery.getSearchKey())) {
            filter.and("name", "like", "%" + pageQuery.getSearchKey() + "%");
        }
        DynamicObjectCollection rows = page(GaiFormIdEnum.GAI_CHAT_SESSION.getId(), "id,name,createtime", filter, pageQuery);
        List<ChatSessionDTO> sessions = new ArrayList<>();
        for (int i = 0; i < Math.min(rows.size(), pageQuery.getPageSize()); i++) {
            DynamicObject row = rows.get(i);
            sessions.add(new ChatSessionDTO(row.getString("id"), row.getString("name"), row.getDate("createtime")));
        }
        return result(sessions, rows, pageQuery);
    }

    /**
     * 会话的消息，新的在前
     */
    public static PageResult<ChatMessageDTO> getChatMessagePage(String chatSessionId, PageQuery pageQuery) {
        // The session id must be numeric text, or Long.parseLong throws NumberFormatException.
        QFilter filter = new QFilter("sessionid", "=", Long.parseLong(chatSessionId));
        DynamicObjectCollection rows = page(ENTITY_MESSAGE, "id,type,content,feedback,createtime", filter, pageQuery);
        List<ChatMessageDTO> messages = new ArrayList<>();
        for (int i = 0; i < Math.min(rows.size(), pageQuery.getPageSize()); i++) {
            DynamicObject row = rows.get(i);
            messages.add(new ChatMessageDTO(row.getString("id"), row.getString("type"), row.getString("content"),
                    row.getString("feedback"), row.getDate("createtime")));
        }
        return result(messages, rows, pageQuery);
    }

    /**
     * 保存对消息的评价，返回保存的评价
     */
    public static List<Feedback> saveChatMsgFeedback(Feedback feedback) {
        // The message id is parsed as a long; a missing message raises a business exception and no
        // feedback is saved.
        DynamicObject message = BusinessDataServiceHelper.loadSingle(Long.parseLong(feedback.getMessageId()), ENTITY_MESSAGE);
        if (message == null) {
            throw new KDBizException(String.format("消息不存在：%s", feedback.getMessageId()));
        }
        message.set("feedback", feedback.getFeedback());
        message.set("feedbackcontent", feedback.getContent());
        SaveServiceHelper.save(new DynamicObject[]{message});
        // The list holds only the caller's Feedback object, returned as given.
        List<Feedback> saved = new ArrayList<>(1);
        saved.add(feedback);
        return saved;
    }

    /**
     * 智能体回答用户消息（智能体可为编辑中未保存的），在后台运行，运行 id 先推送到对话面板；消息为空时推送错误
     */
    public static void startAgentChat(Context context, Message userMessage, DynamicObject agent) {
        // A blank message never reaches an agent: the panel gets the input-empty error, then the
        // waiting-done signal to end its wait, and the method returns.
        if (StringUtils.isBlank(userMessage.getContent())) {
            WebSocketService.pushData(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                    ResultVoHelper.buildErrMsg(Errors.INPUT_NOT_EMPTY_ERROR, context.getChatSessionId()));
            WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                    context.getGlobalSessionId(), context.getChatSessionId());
            return;
        }
        AgentHandler handler = AgentHandler.begin(context, userMessage, agent);
        // begin runs synchronously; only run goes to the background, under the run id as task key,
        // the same string agentCancel puts into the stop message.
        HandlerFactory.runTask(String.valueOf(handler.getRunId()), handler::run);
    }

    /**
     * 终止会话中运行的任务（运行 id 即输出任务 id）
     */
    public static void agentCancel(String chatSessionId, long runId) {
        StopStreamMessage message = new StopStreamMessage();
        message.setTaskId(String.valueOf(runId));
        // The context is looked up by chat session id in FlowCacheData and handed to the handler
        // with the stop message.
        HandlerFactory.runHandler(FlowCacheData.getContext(chatSessionId), message);
    }

    /**
     * 上一页最后一条之后的一页，按 id 从新到旧，多取一条以判断是否还有下一页（会话、消息与智能体广场共用）
     */
    static DynamicObjectCollection page(String entity, String fields, QFilter filter, PageQuery pageQuery) {
        // The cursor condition is added to the caller's filter object itself.
        if (pageQuery.getLasId() > 0) {
            filter.and("id", "<", pageQuery.getLasId());
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, new QFilter[]{filter}, "id desc");
        // Rows beyond pageSize + 1 are dropped after the query, so a page size of 10 keeps at most
        // 11 rows; the eleventh only signals that more exist.
        while (rows.size() > pageQuery.getPageSize() + 1) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    static <T> PageResult<T> result(List<T> list, DynamicObjectCollection rows, PageQuery pageQuery) {
        // The cursor is the id of the last row that made it into the list; with page size 10 and
        // 11 rows it is the tenth row's id and the more-flag is true, while an empty list gives
        // "0".
        String lastId = list.isEmpty() ? "0" : rows.get(list.size() - 1).getString("id");
        return new PageResult<>(list, lastId, rows.size() > pageQuery.getPageSize());
    }
}
