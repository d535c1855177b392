/*
 * Model of one path item: one slot for each supported method, plus the parameters shared by all
 * operations on the path. The parser reads and fills the slots through the two operation
 * overloads, which pick the field by HttpMethod.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

import com.alibaba.fastjson.JSONArray;

/**
 * 一个路径下的接口，及各接口共用的参数
 */
public class Path {

    private Operation get;
    private Operation post;
    private Operation put;
    private Operation delete;
    private JSONArray parameters;

    public Operation getGet() {
        return get;
    }

    public Operation getPost() {
        return post;
    }

    public Operation getPut() {
        return put;
    }

    public Operation getDelete() {
        return delete;
    }

    public JSONArray getParameters() {
        return parameters;
    }

    public void setParameters(JSONArray parameters) {
        this.parameters = parameters;
    }

    /**
     * 按请求方法取接口，没有时为 null
     */
    public Operation operation(HttpMethod method) {
        // A null method throws NullPointerException from the switch.
        switch (method) {
            case GET:
                return get;
            case POST:
                return post;
            case PUT:
                return put;
            default:
                // DELETE is the only constant left, so default returns the delete slot.
                return delete;
        }
    }

    /**
     * Uses the same mapping as the getter; passing a null operation clears that slot.
     */
    public void operation(HttpMethod method, Operation operation) {
        switch (method) {
            case GET:
                get = operation;
                break;
            case POST:
                post = operation;
                break;
            case PUT:
                put = operation;
                break;
            default:
                delete = operation;
        }
    }
}
