/*
 * Variable data types with stored type text and a localized name. Only STRING exists, and
 * OutFieldType copies its type text.
 */
package kd.ai.gai.core.enuz.field.type;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变量（参数）的数据类型
 */
public enum VarFieldType {
    STRING("string", "字符串", "VarFieldType_0");

    private final String type;
    private final String caption;
    private final String resId;

    VarFieldType(String type, String caption, String resId) {
        this.type = type;
        this.caption = caption;
        this.resId = resId;
    }

    /**
     * 类型标识，保存在变量中
     */
    public String getType() {
        return type;
    }

    /**
     * 类型的显示名称
     */
    public String getName() {
        // Resolved through ResManager from caption and resId in ai-gai-core.
        return ResManager.loadKDString(caption, resId, "ai-gai-core");
    }
}
