/*
 * The four methods the parser reads; declaration order sets operation order within each path.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * 工具支持的接口请求方法
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
