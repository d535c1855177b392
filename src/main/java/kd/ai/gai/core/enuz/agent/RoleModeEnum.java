/*
 * Two orchestration modes stored as their id text. Nothing here maps stored text back, so readers
 * compare against getId.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 智能体的应用编排方式：保存的值为 id
 */
public enum RoleModeEnum {
    // 标准ReAct：先思考，再行动，交替选择与调用技能
    REACT("react"),
    // 顺序执行：按技能定义的先后顺序，逐一执行
    SEQUENTIAL("sequential");

    private final String id;

    RoleModeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
