/*
 * Builds the chat message list for a prompt, and in handle runs one prompt-test call with it.
 * buildMessages is also used by ChatHandler and ProcessHandler: it fills the prompt's variables,
 * adds knowledge-base text found for the input, then history and the input. handle sends pieces,
 * the answer and any RuntimeException through the message's callback.
 */
package kd.ai.gai.core.engine.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.message.LLMMessage;
import kd.ai.gai.core.engine.message.llmcallback.PromptTestCallbackMessage;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按提示词调用大模型：填入变量，带上知识库中与输入相近的分段和历史对话，回答经回调推送
 */
public class LLMHandler {

    private static final Log LOGGER = LogFactory.getLog(LLMHandler.class);

    private LLMHandler() {
    }

    public static void handle(Context context, LLMMessage message, String taskId, AtomicBoolean stop) {
        Prompt prompt = message.getPrompt();
        PromptTestCallbackMessage callback = message.getCallbackMessage();
        String input = message.getUserInput();
        try {
            List<JSONObject> messages = buildMessages(context, prompt, message.getParamMap(), input);
            // isStream chooses streaming; each piece goes straight to the callback with the task
            // id.
            String answer = LlmService.chat(prompt, messages, message.isStream(), 0, stop,
                    content -> callback.sendStream(context, taskId, content)).getContent();
            // History is recorded only after the call returns, so a failed call adds no round.
            context.addHistory(input, answer);
            callback.sendAnswer(context, taskId, answer, stop.get(), prompt.getPromptOutVarList());
        } catch (RuntimeException e) {
            LOGGER.error("大模型调用失败", e);
            callback.sendError(context, e.getMessage());
        }
    }

    /**
     * 对话消息：提示词（填入变量，附上知识库中与输入相近的分段）为 system 消息，接着提示词所带轮数的历史对话与用户输入
     */
    public static List<JSONObject> buildMessages(Context context, Prompt prompt, Map<String, String> paramMap, String input) {
        // paramMap is null on the assistant path and is handed to fillPrompt as is.
        String system = LlmService.fillPrompt(prompt.getPrompt(), paramMap);
        String knowledge = searchRepos(prompt.getRepoIds(), input);
        // Knowledge is added under a fixed heading only when the search found text.
        if (!knowledge.isEmpty()) {
            system = system + "\n已知信息：\n" + knowledge;
        }
        List<JSONObject> messages = new ArrayList<>();
        messages.add(LlmService.message("system", system));
        // The number of history rounds comes from the prompt's remember count; the user input
        // always goes last.
        messages.addAll(context.getHistory(prompt.getRemembercount()));
        messages.add(LlmService.message("user", input));
        return messages;
    }

    /**
     * 在知识库中检索与输入相近的分段，按相近程度排列，每段一行；没有知识库时为空
     */
    private static String searchRepos(List<Long> repoIds, String input) {
        // A blank input skips the search even when repositories are set.
        if (repoIds == null || repoIds.isEmpty() || StringUtils.isBlank(input)) {
            return "";
        }
        List<Long> chunkIds = ChunkService.search(repoIds, input);
        if (chunkIds.isEmpty()) {
            return "";
        }
        // The IN query may return rows in any order, so contents are keyed by id and read back in
        // search order, and ids with no row are skipped. For example, search result [7, 3] gives
        // chunk 7's text, then chunk 3's.
        Map<Long, String> contents = new HashMap<>();
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id,content", new QFilter[]{new QFilter("id", "in", chunkIds)})) {
            contents.put(chunk.getLong("id"), chunk.getString("content"));
        }
        List<String> lines = new ArrayList<>();
        for (Long chunkId : chunkIds) {
            if (contents.containsKey(chunkId)) {
                lines.add(contents.get(chunkId));
            }
        }
        return String.join("\n", lines);
    }
}
