/*
 * Two agent types stored as their id text. No lookup from text back to a constant is defined here.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体类型：保存的值为 id
 */
public enum AgentTypeEnum {
    // 系统智能体（随产品发布）
    SYSTEM("system"),
    // 用户新建的智能体
    CUSTOM("custom");

    private final String id;

    AgentTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
