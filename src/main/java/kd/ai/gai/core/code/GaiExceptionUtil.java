/*
 * Builds an Errors value from a GaiErrorCode and a detail message, passing the enum's string code.
 */
package kd.ai.gai.core.code;

import kd.ai.gai.core.engine.Errors;

/**
 * 错误信息工具
 */
public class GaiExceptionUtil {

    private GaiExceptionUtil() {
    }

    /**
     * 带具体信息的业务错误
     */
    public static Errors buildExtMsgErr(GaiErrorCode errorCode, String message) {
        return new Errors(errorCode.getCode(), message);
    }
}
