/*
 * Immutable reference to an agent's knowledge base, holding only its boxed id, which may be null.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体的知识库：id
 */
public class Repo {

    private final Long id;

    public Repo(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
