package kd.ai.gai.core.domain.dto.agent;

/**
 * 已保存的对话消息
 */
public class Message {

    private final long id;

    public Message(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
