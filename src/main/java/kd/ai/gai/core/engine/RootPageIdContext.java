/*
 * Immutable pairing of the current chat session id with a map of cross-page values for one root
 * page; the map is stored as given, so changes made through it stay visible.
 */
package kd.ai.gai.core.engine;

import java.util.Map;

/**
 * 根页面（对话面板所在的主页面）的上下文：当前会话 id，以及打开页面时传入的跨页面数据
 */
public class RootPageIdContext {

    private final String chatSessionId;
    private final Map<String, String> data;

    public RootPageIdContext(String chatSessionId, Map<String, String> data) {
        this.chatSessionId = chatSessionId;
        this.data = data;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public Map<String, String> getData() {
        return data;
    }
}
