/*
 * Enabled state is stored as the text 1 or 0, not a boolean, so use getKeyStr for the stored form.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 启用状态：保存的值为 keyStr
 */
public enum EnableEnum {
    YES("1"), NO("0");

    private final String keyStr;

    EnableEnum(String keyStr) {
        this.keyStr = keyStr;
    }

    public String getKeyStr() {
        return keyStr;
    }
}
