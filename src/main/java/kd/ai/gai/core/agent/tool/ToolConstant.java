/*
 * Defines two enums for agent tools: ToolType pairs the stored type code with a display name, and
 * ContentType lists the request-body media types a tool may use. Neither holds any state beyond
 * its constant fields.
 */
package kd.ai.gai.core.agent.tool;

/**
 * 工具常量：工具类型与请求体的内容类型
 */
public class ToolConstant {

    private ToolConstant() {
    }

    /**
     * 工具类型：值保存在工具的 tool_type 中
     */
    public enum ToolType {
        AGENT_PRESET("preset", "预置工具"),
        THIRD_OPENAPI("openapi", "OpenAPI工具"),
        COSMIC_ACTION("action", "自定义操作工具");

        private final String type;
        private final String typeName;

        ToolType(String type, String typeName) {
            this.type = type;
            this.typeName = typeName;
        }

        public String getType() {
            return type;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * 类型值的名称，类型未知时为空串
         */
        public static String getName(String type) {
            // Linear scan over the constants; equals is called on the constant's own code, so a
            // null type matches nothing and falls through to the empty string instead of throwing.
            for (ToolType toolType : values()) {
                if (toolType.type.equals(type)) {
                    return toolType.typeName;
                }
            }
            return "";
        }
    }

    /**
     * 请求体的内容类型，与 OpenAPI 文档 content 中的键一致
     */
    public enum ContentType {
        /**
         * Each value is the exact media-type string, such as application/json, and is matched as
         * plain text.
         */
        APPLICATION_JSON("application/json"),
        X_WWW_FORM_URLENCODED("application/x-www-form-urlencoded"),
        MULTIPART_FORM_DATA("multipart/form-data"),
        APPLICATION_XML("application/xml");

        private final String type;

        ContentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
