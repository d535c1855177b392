/*
 * Immutable holder that ties an agent id to its tool, prompt and repository lists. The final
 * fields hold the lists passed in, so changes a caller makes to those lists show through the
 * getters.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.List;

/**
 * 智能体：id 及其工具、提示词、知识库
 */
public class Agent {

    private final Long agentId;
    private final List<Tool> toolList;
    private final List<Prompt> promptList;
    private final List<Repo> repoList;

    public Agent(Long agentId, List<Tool> toolList, List<Prompt> promptList, List<Repo> repoList) {
        this.agentId = agentId;
        this.toolList = toolList;
        this.promptList = promptList;
        this.repoList = repoList;
    }

    public Long getAgentId() {
        return agentId;
    }

    public List<Tool> getToolList() {
        return toolList;
    }

    public List<Prompt> getPromptList() {
        return promptList;
    }

    public List<Repo> getRepoList() {
        return repoList;
    }
}
