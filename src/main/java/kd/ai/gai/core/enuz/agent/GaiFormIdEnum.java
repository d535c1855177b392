/*
 * Entity and form ids passed to platform services. For example, GAI_PROMPT gives gai_prompt, the
 * same id GaiPromptService loads prompts from.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 表单（实体）标识
 */
public enum GaiFormIdEnum {
    GAI_AGENT("gai_agent"),
    GAI_PROCESS("gai_process"),
    GAI_CHAT_SESSION("gai_chat_session"),
    // 新建智能体的对话框
    GAI_AGENT_BASE("gai_agent_base"),
    // 头像选择对话框
    GAI_PICTURE_DLG("gai_picture_dlg"),
    // 被引用为技能的智能体、流程
    GAI_SKILL("gai_skill"),
    GAI_TOOL("gai_tool"),
    GAI_PROMPT("gai_prompt"),
    GAI_REPO_INFO("gai_repo_info");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
