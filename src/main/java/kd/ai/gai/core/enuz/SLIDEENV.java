package kd.ai.gai.core.enuz;

/**
 * 对话面板所在的环境
 */
public enum SLIDEENV {
    // 提示词编辑页的测试面板
    PLAYGROUND,
    // 首页（门户）上的助手面板
    HOMEPAGE,
    // 业务表单侧边的助手面板（名称以 BOS 开头）
    BOS_SIDE,
    // 智能体编辑页的试用面板
    AGENT
}
