/*
 * A single purpose whose id is the stored text; no reverse lookup is defined.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 文件用途
 */
public enum PurposeEnum {
    // 用户在对话中上传
    USER("user");

    private final String id;

    PurposeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
