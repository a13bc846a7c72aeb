/*
 * Static facade that forwards tagged info, warn, debug and error messages to one shared ElkLogging
 * instance; setLogHandler swaps the handler for every caller at once.
 */
package analytics.elk;

import logging.ElkLogging;

/**
 * Elk 模块的日志工具。
 * <p>
 * 该 logger 封装了调用方提供的 LogHandler。
 */
public class ElkLogger {
    private static final ElkLogging logger = new ElkLogging("Elk");

    public static void setLogHandler(ElkLogging.LogHandler logHandler) {
        logger.setLogHandler(logHandler);
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logger.warn(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logger.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        logger.error(tag, msg);
    }
}
