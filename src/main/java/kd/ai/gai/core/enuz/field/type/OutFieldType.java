/*
 * Output variable types reuse VarFieldType's type text, so STRING stores the same value, string,
 * in both.
 */
package kd.ai.gai.core.enuz.field.type;

/**
 * 输出变量的数据类型，标识与变量类型（VarFieldType）一致
 */
public enum OutFieldType {
    STRING(VarFieldType.STRING.getType());

    private final String type;

    OutFieldType(String type) {
        this.type = type;
    }

    /**
     * 类型标识，保存在输出变量中
     */
    public String getType() {
        return type;
    }
}
