/*
 * Mutable holder for an assistant's id, name and fallback prompt id. The primitive long fields
 * start at 0, which the class comment treats as an unset prompt.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 助手：未选技能时回答用户的提示词（0 为未设置）
 */
public class Assistant {

    private long id;
    private String name;
    private long promptId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPromptId() {
        return promptId;
    }

    public void setPromptId(long promptId) {
        this.promptId = promptId;
    }
}
