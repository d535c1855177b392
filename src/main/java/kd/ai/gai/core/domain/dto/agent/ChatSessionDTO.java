/*
 * Immutable chat session record with an id, a display name and a creation time, all fixed by the
 * constructor.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.Date;

/**
 * 对话会话：id、名称、创建时间
 */
public class ChatSessionDTO {

    private final String id;
    private final String name;
    private final Date createTime;

    /**
     * Stores the arguments as given; the Date is kept by reference.
     */
    public ChatSessionDTO(String id, String name, Date createTime) {
        this.id = id;
        this.name = name;
        this.createTime = createTime;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getCreateTime() {
        return createTime;
    }
}
