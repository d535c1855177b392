/*
 * Holds the constants of the monitoring log: node and log levels for the tree and the front end,
 * step types with localized names, a control event name and a bill status. Each enum carries a
 * fixed string that is stored in data or sent to the client, so changing a value breaks records or
 * clients that already use it.
 */
package kd.ai.gai.core.trace.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 监控日志（会话、trace、步骤）相关常量
 */
public final class Constant {

    private Constant() {
    }

    /**
     * 日志树节点类型，节点类型以 toString()（枚举名）缓存和比较
     */
    public enum NodeType {
        SESSION,
        TRACE,
        STEP
    }

    /**
     * 步骤类型，编码保存在 gai_log 分录的 steptype 字段
     */
    public enum StepType {
        /**
         * Each code equals its enum name, so the type.name() that TraceLog stores in steptype
         * matches code in getStepTypeName.
         */
        PROCESS("PROCESS", "流程", "Constant_StepType_0"),
        LLM("LLM", "大模型", "Constant_StepType_1"),
        PROMPT("PROMPT", "提示词", "Constant_StepType_2"),
        REPO("REPO", "知识库", "Constant_StepType_3"),
        TOOL("TOOL", "工具", "Constant_StepType_4"),
        AGENT("AGENT", "智能体", "Constant_StepType_5"),
        ACTION("ACTION", "操作", "Constant_StepType_6");

        private final String code;
        private final String caption;
        private final String resId;

        StepType(String code, String caption, String resId) {
            this.code = code;
            this.caption = caption;
            this.resId = resId;
        }

        /**
         * 按编码取步骤类型的显示名称；编码未知时返回编码本身，编码为空时返回空串
         */
        public static String getStepTypeName(String code) {
            // Null returns an empty string. An empty string matches no code, so the method returns
            // it unchanged.
            if (code == null) {
                return "";
            }
            for (StepType type : values()) {
                if (type.code.equals(code)) {
                    // caption is the default text, and resId is the resource key in the
                    // ai-gai-core project used for localized versions.
                    return ResManager.loadKDString(type.caption, type.resId, "ai-gai-core");
                }
            }
            // Codes saved before a type existed, or otherwise unknown, are shown as the raw code.
            return code;
        }
    }

    /**
     * 日志级别，作为自定义控件数据的 type 传给前端
     */
    public enum LogType {
        /**
         * These lowercase keys are what the front end receives as type; the enum names are not
         * sent.
         */
        SESSION("session"),
        TRACE("trace"),
        STEP("step");

        private final String key;

        LogType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 发给监控自定义控件的事件名称
     */
    public enum CustomControlEventNameEnum {
        // 渲染新数据
        CREATE_NEW_DATA("createNewData");

        private final String key;

        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 单据状态
     */
    public enum BillStatus {
        // 已审核
        AUDIT("C");

        private final String status;

        BillStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return status;
        }
    }
}
