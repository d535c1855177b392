/*
 * Mutable settings object that groups what one model call needs: model and service choice, style,
 * template text, history depth, linked knowledge repositories and declared output variables.
 * Fields are filled through setters and nothing here checks them, so null lists, a null model or a
 * zero remember count reach whoever reads them.
 */
package kd.ai.gai.core.domain.dto;

import java.util.Date;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;

/**
 * 提示词：调用大模型所用的模型、算法服务、风格、提示词模板、上下文数量、知识库与输出变量
 */
public class Prompt {

    /**
     * A Long wrapper, so a prompt that has not been saved can carry a null id.
     */
    private Long id;
    private LLM llm;
    private String serviceNumber;
    private LlmStyle llmStyle;
    private String prompt;
    /**
     * A primitive int, so it reads 0 until it is set.
     */
    private int remembercount;
    /**
     * Ids of knowledge repositories linked to this prompt; the setter stores the list reference as
     * given.
     */
    private List<Long> repoIds;
    private List<PromptOutVar> promptOutVarList;
    /**
     * Holds the Date instance passed to the setter, so later changes to that object show here.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public LLM getLlm() {
        return llm;
    }

    public void setLlm(LLM llm) {
        this.llm = llm;
    }

    /**
     * AI能力中心服务实例编码，为空时取模型编码
     */
    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public LlmStyle getLlmStyle() {
        return llmStyle;
    }

    public void setLlmStyle(LlmStyle llmStyle) {
        this.llmStyle = llmStyle;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /**
     * 带入的历史对话轮数
     */
    public int getRemembercount() {
        return remembercount;
    }

    public void setRemembercount(int remembercount) {
        this.remembercount = remembercount;
    }

    public List<Long> getRepoIds() {
        return repoIds;
    }

    public void setRepoIds(List<Long> repoIds) {
        this.repoIds = repoIds;
    }

    public List<PromptOutVar> getPromptOutVarList() {
        return promptOutVarList;
    }

    public void setPromptOutVarList(List<PromptOutVar> promptOutVarList) {
        this.promptOutVarList = promptOutVarList;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
