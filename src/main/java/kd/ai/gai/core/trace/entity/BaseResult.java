/*
 * Holds an immutable call result: an error code, where SUCCESS ("0") means success, a message, and
 * an untyped payload that the caller must cast.
 */
package kd.ai.gai.core.trace.entity;

/**
 * 调用结果：错误码（"0" 为成功）、错误信息与返回的数据
 */
public class BaseResult {

    public static final String SUCCESS = "0";

    private final String errCode;
    private final String errMsg;
    /**
     * Any object or null; callers must cast it to the type they expect.
     */
    private final Object data;

    public BaseResult(String errCode, String errMsg, Object data) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public Object getData() {
        return data;
    }
}
