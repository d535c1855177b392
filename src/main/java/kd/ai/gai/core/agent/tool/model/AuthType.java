/*
 * Lists the authentication modes of an OpenAPI tool, each paired with the string code kept in the
 * tool configuration; getType returns that code.
 */
package kd.ai.gai.core.agent.tool.model;

/**
 * OpenAPI 工具的鉴权方式：值保存在工具配置的 authtype 中
 */
public enum AuthType {
    NO_AUTH("none"),
    SERVICE("service"),
    OAUTH("oauth"),
    COSMIC_ACCESS_TOKEN("access_token");

    private final String type;

    AuthType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
