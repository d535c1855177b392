/*
 * A single strategy whose id text is the stored value, with no reverse lookup.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 基础资料的控制策略：保存的值为 id
 */
public enum CtrlStrategyEnum {
    // 全局共享
    ALL("all");

    private final String id;

    CtrlStrategyEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
