package kd.ai.gai.core.engine;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.service.llm.LlmService;

/**
 * 一个对话会话的上下文：会话 id、对话面板所在页面，以及本会话的历史对话
 */
public class Context {

    private final String chatSessionId;
    private final String pageId;
    /** 历史对话：按顺序的 user、assistant 消息 */
    private final List<JSONObject> history = new ArrayList<>();

    public Context(String chatSessionId, String pageId) {
        this.chatSessionId = chatSessionId;
        this.pageId = pageId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    /**
     * 对话面板所在页面，回答推送到该页面
     */
    public String getPageId() {
        return pageId;
    }

    /**
     * 最近几轮历史对话
     */
    public synchronized List<JSONObject> getHistory(int rounds) {
        int from = Math.max(0, history.size() - rounds * 2);
        return new ArrayList<>(history.subList(from, history.size()));
    }

    public synchronized void addHistory(String input, String answer) {
        history.add(LlmService.message("user", input));
        history.add(LlmService.message("assistant", answer));
    }
}
