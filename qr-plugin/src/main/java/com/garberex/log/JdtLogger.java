/*
 * Wraps an slf4j logger and turns each message into text with String.valueOf, so a null message
 * logs as "null". Each call passes the text on at the same level, together with the throwable
 * where one is given.
 */
package com.garberex.log;

import org.slf4j.Logger;

/**
 * The toolkit's logger, handing on to slf4j.
 */
public class JdtLogger {

    private final Logger logger;

    JdtLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(Object message) {
        logger.debug(String.valueOf(message));
    }

    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    public void warn(Object message) {
        logger.warn(String.valueOf(message));
    }

    public void warn(Object message, Throwable t) {
        logger.warn(String.valueOf(message), t);
    }

    public void error(Object message) {
        logger.error(String.valueOf(message));
    }

    public void error(Object message, Throwable t) {
        logger.error(String.valueOf(message), t);
    }
}
