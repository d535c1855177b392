/*
 * Maps each style to a temperature. parse accepts the stored value in any case, or the exact
 * constant name. For example, Balance or BALANCE gives BALANCE with temperature 0.7, while null or
 * unknown text throws KDBizException.
 */
package kd.ai.gai.core.enuz;

import kd.bos.exception.KDBizException;

/**
 * 模型风格：值保存在提示词、智能体中，对应调用大模型的 temperature
 */
public enum LlmStyle {
    CREATIVITY("creativity", 1.0),
    BALANCE("balance", 0.7),
    PRECISION("precision", 0.2);

    private final String value;
    private final double temperature;

    LlmStyle(String value, double temperature) {
        this.value = value;
        this.temperature = temperature;
    }

    public String getValue() {
        return value;
    }

    public double getTemperature() {
        return temperature;
    }

    /**
     * 按值或枚举名取模型风格
     */
    public static LlmStyle parse(String value) {
        for (LlmStyle style : values()) {
            // equalsIgnoreCase(null) is false and name().equals(null) is false, so null reaches
            // the throw.
            if (style.value.equalsIgnoreCase(value) || style.name().equals(value)) {
                return style;
            }
        }
        throw new KDBizException(String.format("不支持的模型风格：%s", value));
    }
}
