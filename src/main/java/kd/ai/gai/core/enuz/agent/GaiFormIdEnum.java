package kd.ai.gai.core.enuz.agent;

/**
 * 表单（实体）标识
 */
public enum GaiFormIdEnum {
    GAI_AGENT("gai_agent"),
    GAI_PROCESS("gai_process"),
    GAI_CHAT_SESSION("gai_chat_session");

    private final String id;

    GaiFormIdEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
