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
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String format, Object arg) {
                if (arg instanceof Throwable) {
                    logger.log(Level.SEVERE, format, (Throwable) arg);
                } else {
                    logger.severe(format.replace("{}", String.valueOf(arg)));
                }
            }

            @Override
            public void error(Throwable error) {
                logger.log(Level.SEVERE, error.getMessage(), error);
            }
        };
    }
}
