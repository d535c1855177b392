/*
 * Immutable outcome of a request. ok always carries Errors.OK together with data, and error
 * carries the given code with null data. The constructor is private, so only these two forms
 * exist.
 */
package kd.ai.gai.core.engine;

/**
 * 处理结果：错误码，成功时另有数据（如输出任务 id）
 */
public class Result {

    private final Errors errorCode;
    private final Object data;

    private Result(Errors errorCode, Object data) {
        this.errorCode = errorCode;
        this.data = data;
    }

    public static Result ok(Object data) {
        return new Result(Errors.OK, data);
    }

    public static Result error(Errors errorCode) {
        return new Result(errorCode, null);
    }

    public Errors getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }
}
