/*
 * Hands out loggers that write through java.util.logging under the class's name; {} places are
 * filled in order, and an error whose one argument is a Throwable logs the format with it.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host platform: loggers, written through java.util.logging.
 */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(fill(format, args));
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String format, Object arg) {
                if (arg instanceof Throwable) {
                    logger.log(Level.SEVERE, format, (Throwable) arg);
                } else {
                    logger.severe(fill(format, arg));
                }
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }

    /** Puts the arguments in the format's {} places, in order. */
    private static String fill(String format, Object... args) {
        StringBuilder text = new StringBuilder(format);
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        return text.toString();
    }
}
