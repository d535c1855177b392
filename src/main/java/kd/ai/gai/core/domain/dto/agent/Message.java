/*
 * Immutable saved chat message pairing a primitive long id with its content text.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 已保存的对话消息：id 与内容
 */
public class Message {

    private final long id;
    private final String content;

    public Message(long id, String content) {
        this.id = id;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
