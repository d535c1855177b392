package kd.ai.gai.core.enuz;

/**
 * 技能的来源
 */
public enum SkillSrcEnum {
    // 用户在对话中选择
    USER
}
