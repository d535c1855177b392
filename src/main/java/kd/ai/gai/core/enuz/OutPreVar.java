/*
 * A single read-only preset output variable, gpt_output, typed STRING. Because its type comes from
 * OutFieldType, its stored type text equals VarFieldType.STRING's.
 */
package kd.ai.gai.core.enuz;

import kd.ai.gai.core.enuz.field.type.OutFieldType;

/**
 * 预置输出变量：提示词新建时默认带出，不可修改
 */
public enum OutPreVar {
    GPT_OUTPUT("gpt_output", "GPT输出", OutFieldType.STRING);

    private final String var;
    private final String name;
    private final OutFieldType type;

    OutPreVar(String var, String name, OutFieldType type) {
        this.var = var;
        this.name = name;
        this.type = type;
    }

    public String getVar() {
        return var;
    }

    public String getName() {
        return name;
    }

    public OutFieldType getType() {
        return type;
    }
}
