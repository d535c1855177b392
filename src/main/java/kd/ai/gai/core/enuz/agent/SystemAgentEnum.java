/*
 * One system agent name paired with its preset avatar. getPicture returns the avatar's file path
 * rather than the AgentPictureEnum.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 系统智能体：名称（agentname）与其预置头像
 */
public enum SystemAgentEnum {
    // 通用智能体，新建的智能体默认用其头像
    COMMON_AGENT("common_agent", AgentPictureEnum.LIGHT_BLUE);

    private final String agentName;
    private final AgentPictureEnum picture;

    SystemAgentEnum(String agentName, AgentPictureEnum picture) {
        this.agentName = agentName;
        this.picture = picture;
    }

    public String getAgentName() {
        return agentName;
    }

    public String getPicture() {
        return picture.getPicture();
    }
}
