/*
 * Plain name, type and description record used for start input variables and message node
 * variables.
 */
package kd.ai.gai.core.engine.flow;

/**
 * 变量（参数）定义：名称、类型（VarFieldType.getType()）、描述
 */
public class Var {

    private String name;
    private String type;
    private String desc;

    public Var() {
    }

    /**
     * Builds a complete variable in one step. The no-argument constructor leaves all fields null
     * for filling through setters.
     */
    public Var(String name, String type, String desc) {
        this.name = name;
        this.type = type;
        this.desc = desc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
