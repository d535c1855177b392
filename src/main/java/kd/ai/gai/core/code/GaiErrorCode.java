/*
 * Lists business error codes; each constant carries the string code that GaiExceptionUtil puts
 * into an Errors object.
 */
package kd.ai.gai.core.code;

/**
 * 业务错误码
 */
public enum GaiErrorCode {
    ERR_ASSISTANT("gai.assistant.error");

    private final String code;

    GaiErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
