/*
 * Runs one assistant chat turn and pushes its progress to the assistant panel over the web socket.
 * handle stores the question as a session message and then branches. An agent skill goes to
 * ChatService. A process skill is run by ProcessHandler. Anything else is answered by the
 * assistant's prompt through LLMHandler's message builder and LlmService. Each streamed piece
 * passes through pushPiece, which pushes it and appends it to streamed, so a stopped run can
 * finish with the text already sent. A paused process is cached as a ForwardMessage in the
 * assistant page cache and later continued by resume; handle and resume both work inside run,
 * which reports any RuntimeException to the panel.
 */
package kd.ai.gai.core.engine.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.engine.message.ForwardMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.ForwardType;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.WebSocketService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.trace.TraceLog;
import kd.ai.gai.core.trace.constant.Constant.StepType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.PageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 助手对话：选了流程时执行流程，选了智能体时由智能体回答，否则由助手的提示词经大模型回答；任务 id 开始时推送到助手面板，
 * 大模型的回答逐段推送，可按任务 id 停止；提问与回答保存为会话消息，每次运行记入监控日志
 */
public class ChatHandler {

    /** 未用提示词时带入的历史对话轮数 */
    static final int HISTORY_ROUNDS = 5;
    private static final String PLAIN_SYSTEM = "你是一个智能助手，请简洁、准确地回答用户的问题。";
    private static final String ASSISTANT_NAME = "助手";
    /**
     * Both prefixes are joined to the same cache key: afterProcess writes one entry under each,
     * and removeForward deletes both, so the two methods must use the same pair.
     */
    private static final String ACTION_KEY = "gai_action_";
    private static final String FORWARD_KEY = "gai_forward_";
    private static final Log LOGGER = LogFactory.getLog(ChatHandler.class);

    private final Context context;
    private final String taskId;
    private final String userInput;
    /**
     * Passed on to ProcessHandler and LlmService.chat; finish reports its value to the panel as
     * stopped.
     */
    private final AtomicBoolean stop;
    /** 已推送的回答片段，停止时即为回答 */
    private final StringBuilder streamed = new StringBuilder();
    /**
     * Id of the saved question. finish passes it to insertMessage with the answer, where the
     * question itself passed null; the agent path leaves it at 0.
     */
    private long messageId;
    /**
     * Stays null until a process or assistant answer begins a trace, so run saves an error trace
     * only for runs that got that far.
     */
    private TraceLog trace;

    private ChatHandler(Context context, String taskId, String userInput, AtomicBoolean stop) {
        this.context = context;
        this.taskId = taskId;
        this.userInput = userInput;
        this.stop = stop;
    }

    /**
     * 回答一条对话消息
     */
    public static void handle(Context context, ChatMessage message, String taskId, AtomicBoolean stop) {
        ChatHandler handler = new ChatHandler(context, taskId, message.getUserInput(), stop);
        handler.run(() -> {
            // A skill counts only with a positive id; for example, a process type with id 0 is
            // answered by the assistant prompt instead.
            boolean process = message.getSkillType() == Skill.Type.PROCESS && message.getSkillId() > 0;
            boolean agent = message.getSkillType() == Skill.Type.AGENT && message.getSkillId() > 0;
            Skill skill = null;
            if (process || agent) {
                skill = new Skill();
                skill.setId(message.getSkillId());
                skill.setType(message.getSkillType());
            }
            // The question is stored before branching, so every path, the agent one included, has
            // a user message; skill stays null for a plain assistant answer.
            Message userMessage = MessageService.insertMessage(context.getChatSessionId(), message.getUserInput(), null,
                    skill, ChatMessageTypeEnum.USER, EnableEnum.YES);
            // The agent path returns before the start push and starts no trace here;
            // ChatService.startAgentChat runs it.
            if (agent) {
                handler.answerByAgent(skill, userMessage);
                return;
            }
            handler.messageId = userMessage.getId();
            // First push for the task carries the question's message id and the flow id (0 when no
            // process), with finish false so the panel keeps waiting for the answer.
            handler.push(new JSONObject(true).fluentPut("messageId", String.valueOf(handler.messageId))
                    .fluentPut("flowId", String.valueOf(process ? message.getSkillId() : 0)).fluentPut("finish", false));
            if (!process) {
                handler.answerByAssistant();
                return;
            }
            DynamicObject processInfo = loadProcess(message.getSkillId());
            // The trace begins before ProcessHandler is built, so an error from a process without
            // a flow graph is still saved to this trace by run.
            handler.trace = TraceLog.begin(context, processInfo, processInfo.getString("name"), message.getUserInput());
            ProcessHandler runner = new ProcessHandler(context, processInfo, handler.trace, message.getUserInput(),
                    message.getInParaMap(), new HashMap<>(), stop, handler::pushPiece);
            handler.afterProcess(runner, runner.start(), processInfo);
        });
    }

    /**
     * 前端在业务页面执行了表单操作的动作后，从暂停节点的下一节点继续流程
     */
    public static void resume(Context context, ForwardMessage message, AtomicBoolean stop) {
        ChatHandler handler = new ChatHandler(context, message.getTaskId(), message.getUserInput(), stop);
        // Restored from the cached ForwardMessage, like the task id above, so the resumed answer
        // is saved against the original question and pushed under the same task.
        handler.messageId = message.getMessageId();
        handler.run(() -> {
            DynamicObject processInfo = loadProcess(message.getProcessId());
            handler.trace = TraceLog.resume(message.getTraceId(), processInfo);
            // No page parameters are needed because the start node is not run again; the values
            // carried in the message let later mappings still find earlier outputs.
            ProcessHandler runner = new ProcessHandler(context, processInfo, handler.trace, message.getUserInput(),
                    null, message.getValues(), stop, handler::pushPiece);
            handler.afterProcess(runner, runner.resume(message.getNodeId()), processInfo);
        });
    }

    /**
     * 流程继续时移除助手页面缓存的前端动作与续行信息：同一 forward 再送来时什么也不做
     */
    public static void removeForward(Context context, ForwardMessage message) {
        PageCache pageCache = new PageCache(context.getAssistantPageId());
        pageCache.remove(ACTION_KEY + message.getCacheKey());
        pageCache.remove(FORWARD_KEY + message.getCacheKey());
        pageCache.saveChanges();
    }

    private static DynamicObject loadProcess(long processId) {
        DynamicObject process = BusinessDataServiceHelper.loadSingle(processId, "gai_process");
        if (process == null) {
            throw new KDBizException(String.format("流程不存在：%s", processId));
        }
        return process;
    }

    /**
     * 执行对话；出错时推送错误信息并结束面板的等待，已开始的运行记下日志
     */
    private void run(Runnable chat) {
        try {
            chat.run();
        } catch (RuntimeException e) {
            LOGGER.error("助手对话失败", e);
            // Falls back to toString for exceptions without a message, so the error push never
            // carries a null text.
            String error = e.getMessage() == null ? e.toString() : e.getMessage();
            if (trace != null) {
                trace.save(error);
            }
            WebSocketService.pushData(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                    ResultVoHelper.buildErrMsg(Errors.internalError(error), context.getChatSessionId()));
            pushWaitingDone();
        }
    }

    /**
     * 流程执行完时回答，停止时以已推送的片段为回答；暂停时把前端动作与续行信息缓存到助手页面，请前端执行
     */
    private void afterProcess(ProcessHandler runner, String answer, DynamicObject process) {
        // A non-null answer means an End node was reached. Null with isStopped means the stop flag
        // was seen, and the pieces pushed so far become the answer; for example, pieces "Hel" and
        // "lo" give "Hello". Any other null is a pause.
        if (answer != null || runner.isStopped()) {
            finish(answer == null ? streamed.toString() : answer);
            return;
        }
        // On a pause the trace is saved without an answer; resume later continues it by trace id.
        trace.save(null);
        ForwardMessage forward = new ForwardMessage();
        forward.setChatSessionId(context.getChatSessionId());
        forward.setTaskId(taskId);
        forward.setUserInput(userInput);
        forward.setMessageId(messageId);
        forward.setProcessId(process.getLong("id"));
        forward.setTraceId(trace.getTraceId());
        forward.setNodeId(runner.getPausedNodeId());
        forward.setValues(runner.getValues());
        // A fresh long id for each pause keeps that pause's cache entries apart from others in the
        // same session.
        String key = context.getChatSessionId() + "_" + DB.genLongId("t_gai_forward");
        forward.setCacheKey(key);
        String actionKey = ACTION_KEY + key;
        String forwardMsgKey = FORWARD_KEY + key;
        PageCache pageCache = new PageCache(context.getAssistantPageId());
        // Only the two keys are pushed to the front end; the actions and the serialized
        // ForwardMessage stay in the assistant page cache under them.
        pageCache.put(actionKey, runner.getClientActions());
        pageCache.put(forwardMsgKey, JSON.toJSONString(forward));
        pageCache.saveChanges();
        JSONObject data = new JSONObject(true);
        data.put("id", context.getChatSessionId());
        data.put("taskId", taskId);
        data.put("type", ForwardType.javaAction.name());
        data.put("actionKey", actionKey);
        data.put("forwardMsgKey", forwardMsgKey);
        WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                ResultActionType.forward.name(), data);
    }

    /**
     * 助手的提示词（未设置时为默认助手的）经大模型回答；都没有时以一般的系统提示回答
     */
    private void answerByAssistant() {
        Assistant assistant = context.getAssistant();
        // An assistant without a prompt id is swapped for the default one; if that also lacks a
        // prompt, promptOf falls back to plainPrompt.
        if (assistant == null || assistant.getPromptId() == 0) {
            assistant = AssistantService.getDefault();
        }
        String name = assistant == null || assistant.getName() == null ? ASSISTANT_NAME : assistant.getName();
        trace = TraceLog.begin(context, null, name, userInput);
        Date begin = new Date();
        Prompt prompt = promptOf(assistant);
        List<JSONObject> messages = LLMHandler.buildMessages(context, prompt, null, userInput);
        Result2User result = LlmService.chat(prompt, messages, true, 0, stop, this::pushPiece);
        trace.addStep(StepType.LLM, null, prompt.getLlm().getNumber(), result.getTotalTokens(), begin, userInput, result.getContent());
        // finish saves the content returned by the call; whether the stop flag was set is reported
        // separately in the final push.
        finish(result.getContent());
    }

    /**
     * 智能体回答：在助手的会话中按智能体的设置运行（同智能体的试用），可按运行 id 终止
     */
    private void answerByAgent(Skill skill, Message userMessage) {
        DynamicObject agent = BusinessDataServiceHelper.loadSingle(skill.getId(), "gai_agent");
        if (agent == null) {
            throw new KDBizException(String.format("智能体不存在：%s", skill.getId()));
        }
        context.setCurrentSkill(skill);
        ChatService.startAgentChat(context, userMessage, agent);
    }

    /**
     * 推送回答的一段
     */
    private void pushPiece(String content) {
        // Each piece is appended before it is pushed, so streamed holds all text sent so far, in
        // order; afterProcess uses it as the answer of a stopped process.
        streamed.append(content);
        push(new JSONObject(true).fluentPut("content", content).fluentPut("finish", false));
    }

    /**
     * 助手的提示词；助手没有提示词时为一般的系统提示
     */
    public static Prompt promptOf(Assistant assistant) {
        return assistant == null || assistant.getPromptId() == 0 ? plainPrompt() : PromptService.getById(assistant.getPromptId());
    }

    /**
     * 没有提示词时：已配置的第一个对话模型，一般的系统提示，带入最近几轮历史对话
     */
    private static Prompt plainPrompt() {
        // Takes the first LLM constant, in enum order, whose dimension is 0 and that has at least
        // one service from queryLlmAiccService. Later constants are not considered once one
        // matches.
        for (LLM llm : LLM.values()) {
            if (llm.getDimension() == 0 && !AiccService.queryLlmAiccService(llm.getNumber()).isEmpty()) {
                Prompt prompt = new Prompt();
                prompt.setLlm(llm);
                prompt.setLlmStyle(LlmStyle.BALANCE);
                prompt.setPrompt(PLAIN_SYSTEM);
                // buildMessages reads this as the history count, so plain answers carry
                // HISTORY_ROUNDS rounds of history.
                prompt.setRemembercount(HISTORY_ROUNDS);
                return prompt;
            }
        }
        throw new KDBizException("没有可用的对话模型。");
    }

    /**
     * 回答：记入日志、历史对话，保存为消息，推送到助手面板（停止时标明）并结束其等待
     */
    private void finish(String answer) {
        // The trace and history are written first. The answer is then stored to get its id, and
        // only after that is the final push sent with that id and the trace id, followed by the
        // end of waiting.
        trace.save(answer);
        context.addHistory(userInput, answer);
        long answerId = MessageService.insertMessage(context.getChatSessionId(), answer, messageId, null,
                ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES).getId();
        push(new JSONObject(true).fluentPut("content", answer).fluentPut("finish", true).fluentPut("stopped", stop.get())
                .fluentPut("messageId", String.valueOf(answerId)).fluentPut("traceId", String.valueOf(trace.getTraceId())));
        pushWaitingDone();
    }

    private void push(JSONObject data) {
        pushChat(context, "taskId", taskId, data);
    }

    /**
     * 推送一次对话（助手的任务、智能体的运行）的数据：会话 id、其 id（键为 idKey）与所给数据
     */
    static void pushChat(Context context, String idKey, String id, JSONObject data) {
        // JSONObject(true) keeps insertion order; putAll runs after the ids, so a key in data
        // named id or idKey replaces them.
        JSONObject result = new JSONObject(true).fluentPut("id", context.getChatSessionId()).fluentPut(idKey, id);
        result.putAll(data);
        WebSocketService.pushResult(null, context.getAssistantPageId(), context.getRootPageId(), context.getGlobalSessionId(),
                ResultActionType.chat.name(), result);
    }

    private void pushWaitingDone() {
        WebSocketService.pushWaitingDone(null, context.getAssistantPageId(), context.getRootPageId(),
                context.getGlobalSessionId(), context.getChatSessionId());
    }
}
