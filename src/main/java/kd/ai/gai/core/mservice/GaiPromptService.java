/*
 * Exposes prompt-based LLM calls as named services. Each entry point builds a Context for the
 * current user, optionally filled with a session's saved question-answer pairs. It then picks a
 * Prompt, either stored by id or the default assistant's prompt widened to every chunked knowledge
 * base. Synchronous calls go straight to LlmService and return the text. Asynchronous calls wrap
 * the request in an LLMMessage with a ServiceCallback, run it through HandlerFactory and return
 * the task id. Session-bound calls save the question and answer after the synchronous call, or
 * when the callback receives the final answer.
 */
package kd.ai.gai.core.mservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.handler.ChatHandler;
import kd.ai.gai.core.engine.handler.LLMHandler;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PromptService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 生成式AI的业务服务（按名称调用）：按提示词（填入变量）调用大模型。同步调用返回回答；异步调用返回任务 id，
 * 回答经调用方给出的回调服务 {cloudId, appId, serviceName, methodName} 送达，参数为 JSON 文本：
 * 流式时先逐段 {"taskId", "content", "finish": false}，最后完整回答 {"taskId", "content", "finish": true}，
 * 出错时 {"error", "finish": true}。带会话 id 的调用以该会话保存的消息为历史对话，问答也存入该会话
 */
public class GaiPromptService {

    public String syncCall(long promptId, String input, Map<String, String> variableMap) {
        // With no session, history is empty and nothing is saved.
        return syncAnswer(newContext(null), PromptService.getById(promptId), variableMap, input);
    }

    public String syncCallUseHistoryMsg(String chatSessionId, long promptId, String input, Map<String, String> variableMap) {
        // requireSession runs first, so a blank id fails before any model call. Messages are saved
        // only after the answer returns, so a call that throws stores nothing.
        String answer = syncAnswer(newContext(requireSession(chatSessionId)), PromptService.getById(promptId), variableMap, input);
        saveMessages(chatSessionId, input, answer);
        return answer;
    }

    /**
     * 动态知识库：默认助手的提示词（没有时为一般的系统提示），在所有已分块的知识库中检索与输入相近的分段
     */
    public String syncCallUseDynamicRepo(String input) {
        // No variable values are passed for the dynamic-repo prompt.
        return syncAnswer(newContext(null), dynamicRepoPrompt(), null, input);
    }

    public String asyncCall(Map<String, String> callBackInfo, boolean stream, long promptId, String input, Map<String, String> variableMap) {
        // Returns the handler's data, the task id by the class rule; the answer arrives later
        // through callBackInfo.
        return asyncAnswer(callBackInfo, newContext(null), PromptService.getById(promptId), variableMap, input, stream);
    }

    public String asyncCallUseHistoryMsg(Map<String, String> callBackInfo, String chatSessionId, boolean stream, long promptId,
                                         String input, Map<String, String> variableMap) {
        // Saving happens later in ServiceCallback.sendAnswer, which reads the session id from this
        // Context.
        return asyncAnswer(callBackInfo, newContext(requireSession(chatSessionId)), PromptService.getById(promptId), variableMap, input, stream);
    }

    public String asyncCallUseDynamicRepo(Map<String, String> callBackInfo, String input) {
        // Streaming is fixed off here.
        return asyncAnswer(callBackInfo, newContext(null), dynamicRepoPrompt(), null, input, false);
    }

    /**
     * 同步调用的文本形式（供按两段文本调用服务的页面）：requiredParams {"requestId"}，
     * bizParams {"promptId", "input", "variableMap"}；返回 JSON 文本 {"requestId", "content"}
     */
    public String syncCall(String requiredParams, String bizParams) {
        // bizParams must be JSON object text. A missing promptId becomes 0 through getLongValue,
        // and that 0 is passed to PromptService.getById.
        JSONObject biz = JSON.parseObject(bizParams);
        JSONObject result = new JSONObject(true);
        result.put("requestId", JSON.parseObject(requiredParams).getString("requestId"));
        // If variableMap is absent, GaiUtils.toMap receives null.
        result.put("content", syncCall(biz.getLongValue("promptId"), biz.getString("input"), GaiUtils.toMap(biz.getJSONObject("variableMap"))));
        // Ordered object, so the reply lists requestId before content.
        return result.toJSONString();
    }

    /**
     * 改提示词的模型：requiredParams {"requestId"}，bizParams {"promptId", "llmNumber"（已配置的对话模型）}；
     * 返回 JSON 文本 {"requestId", "promptId", "llmNumber"}
     */
    public String updatePrompt(String requiredParams, String bizParams) {
        JSONObject biz = JSON.parseObject(bizParams);
        String llmNumber = biz.getString("llmNumber");
        // The number must have a configured service entry and must be a chat model, meaning
        // dimension 0. The check short-circuits: an empty service list throws this error without
        // calling parse, while a configured but unknown number throws LLM.parse's error instead.
        // For example, a configured embedding number has dimension 1536, which is above 0, so it
        // is rejected.
        if (AiccService.queryLlmAiccService(llmNumber).isEmpty() || LLM.parse(llmNumber).getDimension() > 0) {
            throw new KDBizException(String.format("不是已配置的对话模型：%s", llmNumber));
        }
        String promptId = biz.getString("promptId");
        // promptId arrives as text; Long.parseLong throws NumberFormatException when it is missing
        // or not numeric.
        DynamicObject prompt = BusinessDataServiceHelper.loadSingle(Long.parseLong(promptId), "gai_prompt");
        if (prompt == null) {
            throw new KDBizException(String.format("提示词不存在：%s", promptId));
        }
        // Only language_model changes; every other field is saved as it was loaded.
        prompt.set("language_model", llmNumber);
        SaveServiceHelper.save(new DynamicObject[]{prompt});
        JSONObject result = new JSONObject(true);
        result.put("requestId", JSON.parseObject(requiredParams).getString("requestId"));
        result.put("promptId", promptId);
        // Echoes the inputs as given, without re-reading the saved row.
        result.put("llmNumber", llmNumber);
        return result.toJSONString();
    }

    private static String requireSession(String chatSessionId) {
        // Rejects blank ids before newContext, which parses the id as a long; non-numeric text
        // still fails there with NumberFormatException.
        if (StringUtils.isBlank(chatSessionId)) {
            throw new KDBizException("会话 id 不能为空。");
        }
        return chatSessionId;
    }

    /**
     * 调用的上下文：当前用户；有会话时带上会话中按顺序的问答为历史对话
     */
    private static Context newContext(String chatSessionId) {
        RequestContext request = RequestContext.get();
        // Only the session id, current user and global session id are set; the other constructor
        // arguments are null for these calls.
        Context context = new Context(chatSessionId, request.getCurrUserId(), null, null, request.getGlobalSessionId(), null);
        if (chatSessionId != null) {
            String question = null;
            // Messages are read in id order. Each user message is paired with the next non-user
            // message: a second question replaces a pending one, and an answer with no pending
            // question is skipped. For example, USER q1, USER q2, ASSISTANT a, ASSISTANT b give
            // the single pair (q2, a).
            for (DynamicObject message : QueryServiceHelper.query("gai_chat_message", "type,content",
                    new QFilter[]{new QFilter("sessionid", "=", Long.parseLong(chatSessionId))}, "id")) {
                if (ChatMessageTypeEnum.USER.name().equals(message.getString("type"))) {
                    question = message.getString("content");
                } else if (question != null) {
                    context.addHistory(question, message.getString("content"));
                    question = null;
                }
            }
        }
        return context;
    }

    private static Prompt dynamicRepoPrompt() {
        // Starts from the default assistant's prompt, then replaces its knowledge base list.
        Prompt prompt = ChatHandler.promptOf(AssistantService.getDefault());
        Set<Long> repoIds = new LinkedHashSet<>();
        // Reads repoid from every chunk with no filter. The LinkedHashSet drops repeats and keeps
        // first-seen order, so repoids 5, 3, 5 become [5, 3].
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "repoid", new QFilter[0])) {
            repoIds.add(chunk.getLong("repoid"));
        }
        prompt.setRepoIds(new ArrayList<>(repoIds));
        return prompt;
    }

    private static String syncAnswer(Context context, Prompt prompt, Map<String, String> variableMap, String input) {
        // Builds the message list from history, prompt, variables and input, makes a blocking
        // LlmService call and returns only the content text.
        return LlmService.syncChat(prompt, LLMHandler.buildMessages(context, prompt, variableMap, input), 0).getContent();
    }

    private static String asyncAnswer(Map<String, String> callBackInfo, Context context, Prompt prompt, Map<String, String> variableMap,
                                      String input, boolean stream) {
        LLMMessage message = new LLMMessage();
        // ServiceCallback replaces the page push, so results go to the caller's service instead of
        // a WebSocket control.
        message.setCallbackMessage(new ServiceCallback(callBackInfo, input));
        message.setUserInput(input);
        message.setPrompt(prompt);
        message.setStream(stream);
        message.setParamMap(variableMap);
        // The cast expects the handler's data to be the task id string; any other type throws
        // ClassCastException.
        return (String) HandlerFactory.runHandler(context, message).getData();
    }

    private static void saveMessages(String chatSessionId, String input, String answer) {
        // The question is inserted first so that the answer row can link to its id.
        long questionId = MessageService.insertMessage(chatSessionId, input, null, null, ChatMessageTypeEnum.USER, EnableEnum.YES).getId();
        MessageService.insertMessage(chatSessionId, answer, questionId, null, ChatMessageTypeEnum.ASSISTANT, EnableEnum.YES);
    }

    /**
     * 异步调用的回调：回答经调用方的回调服务送达；有会话时完整回答与提问存入会话
     */
    private static class ServiceCallback extends PromptTestCallbackMessage {

        private final Map<String, String> callBackInfo;
        private final String input;

        ServiceCallback(Map<String, String> callBackInfo, String input) {
            // No control key is needed, because all three overridden send methods bypass the page
            // push that uses it.
            super(null);
            this.callBackInfo = callBackInfo;
            this.input = input;
        }

        @Override
        public void sendStream(Context context, String taskId, String content) {
            // The chunk payload carries no session id; keys come out in the order taskId, content,
            // finish.
            send(new JSONObject(true).fluentPut("taskId", taskId).fluentPut("content", content).fluentPut("finish", false));
        }

        @Override
        public void sendAnswer(Context context, String taskId, String answer, boolean stopped, List<PromptOutVar> outVars) {
            // Saves before notifying, so the stored pair exists when the caller sees finish true.
            // stopped and outVars are ignored, so a stopped answer is saved and sent like a
            // complete one.
            if (context.getChatSessionId() != null) {
                saveMessages(context.getChatSessionId(), input, answer);
            }
            send(new JSONObject(true).fluentPut("taskId", taskId).fluentPut("content", answer).fluentPut("finish", true));
        }

        @Override
        public void sendError(Context context, String message) {
            // Errors carry no taskId and save nothing.
            send(new JSONObject(true).fluentPut("error", message).fluentPut("finish", true));
        }

        private void send(JSONObject result) {
            // Each message is one invokeBizService call built from the four callBackInfo values;
            // missing keys are passed as null.
            DispatchServiceHelper.invokeBizService(callBackInfo.get("cloudId"), callBackInfo.get("appId"), callBackInfo.get("serviceName"),
                    callBackInfo.get("methodName"), result.toJSONString());
        }
    }
}
