/*
 * Mutable bean with the data used to open an agent trial panel: the chat session id and the agent
 * being edited, held as an AgentSample.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体试用面板的初始化数据：会话 id 与编辑中的智能体
 */
public class InitAgentPlaygroud {

    private String chatSessionId;
    private AgentSample agent;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public AgentSample getAgent() {
        return agent;
    }

    public void setAgent(AgentSample agent) {
        this.agent = agent;
    }
}
