/*
 * Immutable reference to an agent's tool, holding only its boxed id, which may be null.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体的工具：id
 */
public class Tool {

    private final Long id;

    public Tool(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
