/*
 * Preset avatars, each with an id, a picture path and a background colour. fromId maps a stored id
 * back to a constant and rejects unknown ids with KDBizException.
 */
package kd.ai.gai.core.enuz.agent;

import kd.bos.exception.KDBizException;

/**
 * 预置头像：id、随产品发布的图片路径（文件名中 "_" 之后为背景色）、背景色（不带 #）
 */
public enum AgentPictureEnum {
    /**
     * The background text must equal the part after the underscore in the file name, so change
     * both together when adding or editing an entry.
     */
    LIGHT_BLUE("lightblue", "/kingdee/gai/images/agent/agent_EAF6FF.png", "EAF6FF"),
    LIGHT_GREEN("lightgreen", "/kingdee/gai/images/agent/agent_E8F7EE.png", "E8F7EE"),
    LIGHT_ORANGE("lightorange", "/kingdee/gai/images/agent/agent_FFF2E5.png", "FFF2E5"),
    LIGHT_PURPLE("lightpurple", "/kingdee/gai/images/agent/agent_F1EDFD.png", "F1EDFD");

    private final String id;
    private final String picture;
    private final String background;

    AgentPictureEnum(String id, String picture, String background) {
        this.id = id;
        this.picture = picture;
        this.background = background;
    }

    public String getId() {
        return id;
    }

    public String getPicture() {
        return picture;
    }

    public String getBackground() {
        return background;
    }

    /**
     * 按 id 取预置头像，id 未知时抛出异常
     */
    public static AgentPictureEnum fromId(String id) {
        // Exact, case-sensitive match; null matches nothing and throws.
        for (AgentPictureEnum picture : values()) {
            if (picture.id.equals(id)) {
                return picture;
            }
        }
        throw new KDBizException(String.format("预置头像不存在：%s", id));
    }
}
