/*
 * Plain model of a parsed OpenAPI 3 document, filled by OpenAPIUtils.parserSwaggerConfig and
 * walked by parseOperationParam. It keeps only the version string, the server URLs, the paths and
 * the components.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.List;
import java.util.Map;

/**
 * OpenAPI 3 文档：版本、服务地址、路径（按文档顺序）与组件
 */
public class OpenAPI {

    private String openapi;
    private List<String> servers;
    /**
     * The parser fills this as a LinkedHashMap keyed by path string, so iteration follows the
     * document's path order.
     */
    private Map<String, Path> paths;
    private Components components;

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    /**
     * servers 中各项的 url
     */
    public List<String> getServers() {
        return servers;
    }

    public void setServers(List<String> servers) {
        this.servers = servers;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(Map<String, Path> paths) {
        this.paths = paths;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }
}
