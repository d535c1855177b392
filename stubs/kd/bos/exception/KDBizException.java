package kd.bos.exception;

/**
 * Stand-in for the host platform: a business error; its message reaches the user. Its error code is the generic
 * business one, with the message.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }

    public ErrorCode getErrorCode() {
        return new ErrorCode("bos.biz.error", getMessage());
    }
}
