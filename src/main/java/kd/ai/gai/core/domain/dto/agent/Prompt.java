/*
 * Immutable reference to an agent's prompt, holding only its boxed id, which may be null.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体的提示词：id
 */
public class Prompt {

    private final Long id;

    public Prompt(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
