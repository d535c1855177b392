/*
 * LLM node that picks a prompt by id and uses two mappers to say where its user input and its
 * dynamic knowledge base come from.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 大模型节点
 */
public class LLMAction extends Action {

    // 提示词 gai_prompt 的主键，0 表示未选择
    private long llmPromptId;
    // 用户输入取自上游节点的哪个参数
    private VarMapper userInputMapper;
    // 动态知识库取自上游节点的哪个参数
    private VarMapper repoMapper;

    public long getLlmPromptId() {
        return llmPromptId;
    }

    public void setLlmPromptId(long llmPromptId) {
        this.llmPromptId = llmPromptId;
    }

    /**
     * Returns null when no mapper was set, because the field has no default value.
     */
    public VarMapper getUserInputMapper() {
        return userInputMapper;
    }

    public void setUserInputMapper(VarMapper userInputMapper) {
        this.userInputMapper = userInputMapper;
    }

    public VarMapper getRepoMapper() {
        return repoMapper;
    }

    public void setRepoMapper(VarMapper repoMapper) {
        this.repoMapper = repoMapper;
    }
}
