/*
 * Mutable model of one operation under a path and method, filled field by field by the parser.
 * Parameters and request body hold the document's JSON as given; parseOperationParam copies the
 * parameters into a new array before it adds the shared ones.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 一个接口：标识、摘要、参数与请求体（参数与请求体保留文档原样）
 */
public class Operation {

    private String operationId;
    private String summary;
    /**
     * Null when the operation declares no parameters; parseOperationParam and declares both handle
     * that case.
     */
    private JSONArray parameters;
    private JSONObject requestBody;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public void setParameters(JSONArray parameters) {
        this.parameters = parameters;
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(JSONObject requestBody) {
        this.requestBody = requestBody;
    }
}
