/*
 * Immutable view of one stored chat message, with all five fields fixed by the constructor and
 * exposed through getters. type and feedback are free strings here, and createTime holds the Date
 * instance passed in, so a caller that changes that Date also changes this message.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * 对话消息：id、类型（用户或助手）、内容、评价、创建时间
 */
public class ChatMessageDTO {

    private final String id;
    private final String type;
    private final String content;
    private final String feedback;
    private final Date createTime;

    public ChatMessageDTO(String id, String type, String content, String feedback, Date createTime) {
        this.id = id;
        this.type = type;
        this.content = content;
        this.feedback = feedback;
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getFeedback() {
        return feedback;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
