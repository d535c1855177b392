/*
 * Value object pairing an error code with a message, with shared constants for common outcomes and
 * a factory for internal errors that carry free text.
 */
package kd.ai.gai.core.engine;

/**
 * 处理结果的错误码与信息
 */
public class Errors {

    public static final Errors OK = new Errors("0", "成功");
    public static final Errors FAKE_OK = new Errors("1", "请求已处理，以提示代替回答");
    public static final Errors LLM_ERROR = new Errors("gai.llm.error", "大模型调用失败");
    public static final Errors STREAM_NOT_FOUND = new Errors("gai.stream.notfound", "输出流不存在或已结束");
    public static final Errors INPUT_NOT_EMPTY_ERROR = new Errors("gai.input.empty", "输入不能为空");

    private final String code;
    private final String message;

    public Errors(String code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * 内部错误，带异常信息
     */
    public static Errors internalError(String message) {
        // Every result shares the code gai.internal.error; only the message varies.
        return new Errors("gai.internal.error", message);
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object other) {
        // Equality uses the code alone, so two internal errors with different messages are equal.
        // The code must not be null, or this and hashCode throw NullPointerException.
        return other instanceof Errors && ((Errors) other).code.equals(code);
    }

    @Override
    public int hashCode() {
        return code.hashCode();
    }
}
