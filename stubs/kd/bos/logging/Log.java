package kd.bos.logging;

/**
 * Stand-in for the host platform: a logger.
 */
public interface Log {
    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String format, Object arg);

    void error(Throwable error);
}
