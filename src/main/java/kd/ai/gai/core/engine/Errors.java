package kd.ai.gai.core.engine;

/**
 * 处理结果的错误码与信息
 */
public class Errors {

    public static final Errors OK = new Errors("0", "成功");
    public static final Errors FAKE_OK = new Errors("1", "请求已处理，以提示代替回答");
    public static final Errors LLM_ERROR = new Errors("gai.llm.error", "大模型调用失败");
    public static final Errors STREAM_NOT_FOUND = new Errors("gai.stream.notfound", "输出流不存在或已结束");

    private final String code;
    private final String message;

    private Errors(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
