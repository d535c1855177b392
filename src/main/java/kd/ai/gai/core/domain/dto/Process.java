/*
 * Immutable triple of id, code and name for a process, fixed at construction; the Long id may be
 * null because it is a wrapper.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 流程：id、编码、名称
 */
public class Process {

    private final Long id;
    private final String number;
    private final String name;

    public Process(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
