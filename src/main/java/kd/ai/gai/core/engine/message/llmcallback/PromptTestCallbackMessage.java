/*
 * Pushes LLM results for a prompt test over WebSocket to the custom control named at construction,
 * on the page given by each call's Context. Chunks and the final answer go out as a playgroundChat
 * result whose data holds the session id, task id, content and a finish flag. Errors go out as an
 * error message carrying the LLM error code. setChatSessionId and setParseOutput must be called
 * before sending, because the id is put into every message and parseOutput decides whether output
 * variables are built. Subclasses can replace the three send methods.
 */
package kd.ai.gai.core.engine.message.llmcallback;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.PromptOutVar;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.Errors;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.WebSocketService;

/**
 * 提示词测试的回调：把大模型的回答（流式时逐段）推送到会话页面上的自定义控件
 */
public class PromptTestCallbackMessage {

    private final String customControlKey;
    private String chatSessionId;
    /**
     * False by default, so no output map is sent unless this is set.
     */
    private boolean parseOutput;

    public PromptTestCallbackMessage(String customControlKey) {
        this.customControlKey = customControlKey;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setParseOutput(boolean parseOutput) {
        this.parseOutput = parseOutput;
    }

    /**
     * 流式输出的一段
     */
    public void sendStream(Context context, String taskId, String content) {
        push(context, buildData(taskId, content, false));
    }

    /**
     * 完整回答；停止输出时为已输出的部分。需要时按输出变量解析回答
     */
    public void sendAnswer(Context context, String taskId, String answer, boolean stopped, List<PromptOutVar> outVars) {
        JSONObject data = buildData(taskId, answer, true);
        // stopped tells the page the answer was cut short; in that case content is only what was
        // produced before the stop.
        data.put("stopped", stopped);
        // Null outVars skips the output key entirely, while an empty list still sends an empty
        // output object.
        if (parseOutput && outVars != null) {
            Map<String, Object> output = new LinkedHashMap<>();
            for (PromptOutVar outVar : outVars) {
                // Each variable receives the whole answer, parsed or raw, not a slice of it. For
                // example, with var a (JSON analysis) and var b, the answer {"x":1} gives a as a
                // JSONObject and b as the raw text. A repeated var name keeps the last value at
                // the first position.
                output.put(outVar.getVar(), outVar.isJsonAnalysis() ? parseJson(answer) : answer);
            }
            data.put("output", output);
        }
        push(context, data);
    }

    public void sendError(Context context, String message) {
        // Sent to the same control, but as an error result with LLM_ERROR's code rather than as
        // playgroundChat data.
        WebSocketService.pushToControl(context.getAssistantPageId(), customControlKey,
                ResultVoHelper.buildErrMsg(Errors.LLM_ERROR.getCode(), message, chatSessionId));
    }

    private JSONObject buildData(String taskId, String content, boolean finish) {
        // An ordered JSONObject, so the keys come out as id, taskId, content, finish.
        JSONObject data = new JSONObject(true);
        data.put("id", chatSessionId);
        data.put("taskId", taskId);
        data.put("content", content);
        data.put("finish", finish);
        return data;
    }

    private void push(Context context, JSONObject data) {
        WebSocketService.pushToControl(context.getAssistantPageId(), customControlKey,
                ResultVoHelper.buildResult(ResultActionType.playgroundChat.name(), data));
    }

    /**
     * 回答按 JSON 解析，不是 JSON 时取原文
     */
    private static Object parseJson(String answer) {
        try {
            // Returns a JSONObject, a JSONArray or a plain value. Text that is not JSON throws
            // JSONException and is returned unchanged.
            return JSON.parse(answer);
        } catch (JSONException e) {
            return answer;
        }
    }
}
