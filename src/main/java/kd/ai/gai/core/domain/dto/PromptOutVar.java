/*
 * Immutable record of one output variable, fixed by its constructor; the getters return the
 * variable key and the flag that says whether to parse the answer as JSON.
 */
package kd.ai.gai.core.domain.dto;

/**
 * 提示词的输出变量：变量名、名称、类型，以及是否把大模型的回答按 JSON 解析
 */
public class PromptOutVar {

    private final String var;
    private final String name;
    private final String type;
    private final boolean jsonAnalysis;

    public PromptOutVar(String var, String name, String type, boolean jsonAnalysis) {
        this.var = var;
        this.name = name;
        this.type = type;
        this.jsonAnalysis = jsonAnalysis;
    }

    public String getVar() {
        return var;
    }

    public boolean isJsonAnalysis() {
        return jsonAnalysis;
    }
}
