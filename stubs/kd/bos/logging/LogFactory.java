package kd.bos.logging;

import org.apache.log4j.Logger;

/** Stand-in host: loggers written through log4j. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type);
        return new Log() {
            @Override
            public void info(String msg) {
                logger.info(msg);
            }

            @Override
            public void info(String msg, Throwable t) {
                logger.info(msg, t);
            }

            @Override
            public void error(String msg) {
                logger.error(msg);
            }

            @Override
            public void warn(String msg) {
                logger.warn(msg);
            }

            @Override
            public void error(Throwable t) {
                logger.error(t.getMessage(), t);
            }

            @Override
            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isInfoEnabled();
            }
        };
    }
}
