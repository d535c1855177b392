/*
 * Display record for one skill, built through three chained constructors that add fields in steps:
 * the four base fields, then type and type name, then the file count. The base fields are final;
 * the optional ones are set only by the longer constructors and otherwise stay null.
 */
package kd.ai.gai.core.domain.dto.agent;

/**
 * 智能体编辑面板中的一个技能：工具（带类型）、提示词，或知识库（带类型与文档数）
 */
public class AgentSkill {

    private final String id;
    private final String name;
    private final String number;
    private final String description;
    private String type;
    private String typeName;
    private Integer fileTotal;

    public AgentSkill(String id, String name, String number, String description) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.description = description;
    }

    public AgentSkill(String id, String name, String number, String description, String type, String typeName) {
        this(id, name, number, description);
        this.type = type;
        this.typeName = typeName;
    }

    public AgentSkill(String id, String name, String number, String description, String type, String typeName, int fileTotal) {
        this(id, name, number, description, type, typeName);
        // The int is boxed into fileTotal, so only this constructor gives a non-null count.
        this.fileTotal = fileTotal;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public Integer getFileTotal() {
        return fileTotal;
    }
}
