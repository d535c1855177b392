/*
 * Immutable result of a model call: the answer text, the total tokens consumed and, when the model
 * asks for tools, the raw tool_calls array.
 */
package kd.ai.gai.core.domain.llm.base;

import com.alibaba.fastjson.JSONArray;

/**
 * 大模型给用户的回答，及本次调用的 token 用量；模型要求调用工具时另有其工具调用（OpenAI 的 tool_calls）
 */
public class Result2User {

    private final String content;
    private final int totalTokens;
    private final JSONArray toolCalls;

    public Result2User(String content, int totalTokens) {
        // Two-argument form for plain answers; toolCalls is left null, which getToolCalls reports
        // as no tool calls.
        this(content, totalTokens, null);
    }

    public Result2User(String content, int totalTokens, JSONArray toolCalls) {
        this.content = content;
        this.totalTokens = totalTokens;
        this.toolCalls = toolCalls;
    }

    public String getContent() {
        return content;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    /**
     * 要求调用的工具：[{id, type, function: {name, arguments}}]，没有时为 null
     */
    public JSONArray getToolCalls() {
        return toolCalls;
    }
}
