/*
 * Mutable bean for a user's rating of one chat message: a session id, the message id, a like or
 * dislike value and free-text content, filled through setters.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 对消息的评价：会话 id、消息 id、点赞或点踩（like、dislike）、评价内容
 */
public class Feedback {

    private String id;
    private String messageId;
    /**
     * Holds the rating value, described as like or dislike; nothing here checks which value is
     * stored.
     */
    private String feedback;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
