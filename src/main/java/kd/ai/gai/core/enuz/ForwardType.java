package kd.ai.gai.core.enuz;

/**
 * 转发给前端执行的动作类型
 */
public enum ForwardType {
    // 业务页面上执行的表单动作，执行后流程继续
    javaAction
}
