/*
 * Immutable holder for one callable operation, built by OpenAPIUtils from a document path and
 * method. The fields are final, but the JSON array and object are kept as the references passed
 * in, so a caller that changes them also changes this holder.
 */
package kd.ai.gai.core.agent.tool.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 调用一个接口所需的信息：标识、请求方法（小写）、路径、参数（含路径共用的参数）与请求体
 */
public class OperationParam {

    private final String operationId;
    private final String method;
    private final String path;
    private final JSONArray parameters;
    private final JSONObject requestBody;

    public OperationParam(String operationId, String method, String path, JSONArray parameters, JSONObject requestBody) {
        this.operationId = operationId;
        // OpenAPIUtils passes the method in lower case, for example post.
        this.method = method;
        this.path = path;
        this.parameters = parameters;
        this.requestBody = requestBody;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public JSONObject getRequestBody() {
        return requestBody;
    }
}
