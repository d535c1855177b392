package kd.ai.gai.core.engine;

/**
 * 根页面（对话面板所在的主页面）的上下文：当前会话 id
 */
public class RootPageIdContext {

    private final String chatSessionId;

    public RootPageIdContext(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }
}
