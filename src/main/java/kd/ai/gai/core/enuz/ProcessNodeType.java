/*
 * Flow designer node kinds. Each has its numeric front-end code, a localized display name and the
 * form that edits its configuration. valueOf(int) maps a code read from node JSON back to a
 * constant.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 流程节点类型。value 为流程设计器前端使用的类型编码（节点 JSON 的 type 字段）。
 */
public enum ProcessNodeType {

    // 开始节点、结束节点、自定义操作、消息共用一个配置页面，按节点类型显示不同的面板
    Start(1, "输入", "ProcessNodeType_0", "gai_process_operation"),
    End(2, "输出", "ProcessNodeType_1", "gai_process_operation"),
    // 条件是连接线（Transfer）的配置，不是节点
    Condition(3, "条件", "ProcessNodeType_2", "gai_process_transfer"),
    Llm(4, "大模型", "ProcessNodeType_3", "gai_process_llm"),
    CusOption(5, "自定义操作", "ProcessNodeType_4", "gai_process_operation"),
    PresetOption(6, "预置操作", "ProcessNodeType_5", "gai_process_sysoperation"),
    Message(7, "消息", "ProcessNodeType_6", "gai_process_operation");

    private final int value;
    private final String caption;
    private final String resId;
    private final String nodeDesignerFormId;

    ProcessNodeType(int value, String caption, String resId, String nodeDesignerFormId) {
        this.value = value;
        this.caption = caption;
        this.resId = resId;
        this.nodeDesignerFormId = nodeDesignerFormId;
    }

    public int getValue() {
        return value;
    }

    /**
     * 节点类型的显示名称
     */
    public String getName() {
        // Resolved through ResManager from caption and resId in the ai-gai-core resources, so the
        // name follows the current language.
        return ResManager.loadKDString(caption, resId, "ai-gai-core");
    }

    /**
     * 节点配置页面的表单标识
     */
    public String getNodeDesignerFormId() {
        return nodeDesignerFormId;
    }

    /**
     * 按类型编码查找，编码未知时返回 null
     */
    public static ProcessNodeType valueOf(int value) {
        // Codes 1 to 7 are unique, so at most one constant matches. This overloads the built-in
        // valueOf(String), which throws on unknown names, but returns null instead: for example, 8
        // gives null, so callers must check.
        for (ProcessNodeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
