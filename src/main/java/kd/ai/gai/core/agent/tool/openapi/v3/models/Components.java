/*
 * Wraps the components.schemas object of an OpenAPI document; OpenAPIUtils sets it, possibly to
 * null, and resolves $ref names against it.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.JSONObject;

/**
 * 文档的组件：按名称的 schema，保留原始的键（type、properties、items、$ref、xml、example）
 */
public class Components {

    private JSONObject schemas;

    public JSONObject getSchemas() {
        return schemas;
    }

    public void setSchemas(JSONObject schemas) {
        this.schemas = schemas;
    }
}
