package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体概要：智能体广场与试用面板显示的 id、编码、名称、描述
 */
public class AgentSample {

    private String id;
    private String number;
    private String name;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
