package kd.ai.gai.core.domain.vo;

/**
 * 技能：流程或智能体
 */
public class Skill {

    public enum Type {
        PROCESS, AGENT
    }

    private Long id;
    private String number;
    private String name;
    private Type type;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
