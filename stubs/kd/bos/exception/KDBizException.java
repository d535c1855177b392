package kd.bos.exception;

/**
 * Stand-in for the host platform: a business error; its message reaches the user.
 */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
