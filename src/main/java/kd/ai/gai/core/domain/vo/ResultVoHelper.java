/*
 * Builds the two-key maps pushed to the chat panel, each with an action name and its data. The
 * public builders differ only in the action name and in how the data is shaped. The error variants
 * share one payload of code, message and session id, so the front end tells a real error from a
 * handled notice only by the action "error" versus "fakeError".
 */
package kd.ai.gai.core.domain.vo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.Errors;

/**
 * 发给对话面板（自定义控件）的数据：{"action": 动作名, "data": 数据}
 */
public class ResultVoHelper {

    /**
     * Holds only static builders; the private constructor prevents instances.
     */
    private ResultVoHelper() {
    }

    /**
     * Every builder ends here, so each result has exactly the keys action and data; data may be
     * null and is stored as given.
     */
    public static Map<String, Object> buildResult(String action, Object data) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("action", action);
        result.put("data", data);
        return result;
    }

    /**
     * 面板初始化配置
     */
    public static Map<String, Object> buildInitial(GaiInitConfig gaiInitConfig) {
        return buildResult("initial", gaiInitConfig);
    }

    /**
     * 用户是否同意协议
     */
    public static Map<String, Object> buildUserAgree(GaiInitConfig gaiInitConfig) {
        return buildResult("userAgree", gaiInitConfig);
    }

    /**
     * 错误信息，前端按错误展示
     */
    public static Map<String, Object> buildErrMsg(String code, String message, String chatSessionId) {
        return buildResult("error", buildError(code, message, chatSessionId));
    }

    /**
     * Takes the code and message from an Errors value; for example, INPUT_NOT_EMPTY_ERROR yields
     * code gai.input.empty with its fixed message.
     */
    public static Map<String, Object> buildErrMsg(Errors error, String chatSessionId) {
        return buildErrMsg(error.getCode(), error.getMessage(), chatSessionId);
    }

    /**
     * 请求已处理、但以提示代替回答，前端按回答展示
     */
    public static Map<String, Object> buildFakeErrMsg(String code, String message, String chatSessionId) {
        return buildResult("fakeError", buildError(code, message, chatSessionId));
    }

    /**
     * 可用的技能（流程、智能体）
     */
    public static Map<String, Object> buildProcessList(List<Skill> skills) {
        return buildResult("processList", skills);
    }

    /**
     * 提示词的自定义变量（变量 - 名称），供测试面板填写
     */
    public static Map<String, Object> buildInjectInfo(Map<String, String> varMap) {
        return buildResult("injectInfo", varMap);
    }

    /**
     * 测试前的提示词信息，字段名同 playgroundChat 的请求
     */
    public static Map<String, Object> buildGetChatInfo(String llm, String llmStyle, String promptTemplate) {
        // Builds a fastjson object so the three keys serialize under the same names the playground
        // chat request uses.
        JSONObject data = new JSONObject();
        data.put("llm", llm);
        data.put("llmStyle", llmStyle);
        data.put("promptTemplate", promptTemplate);
        return buildResult("getChatInfo", data);
    }

    /**
     * Shared payload for error and fakeError; the session id is stored under the key id, and null
     * values are put as given.
     */
    private static JSONObject buildError(String code, String message, String chatSessionId) {
        JSONObject data = new JSONObject();
        data.put("code", code);
        data.put("message", message);
        data.put("id", chatSessionId);
        return data;
    }
}
