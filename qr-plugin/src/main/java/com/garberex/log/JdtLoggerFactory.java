package com.garberex.log;

import org.slf4j.LoggerFactory;

/**
 * Makes the toolkit's loggers, one per class.
 */
public class JdtLoggerFactory {

    public JdtLogger getJdtLogger(Class<?> type) {
        return new JdtLogger(LoggerFactory.getLogger(type));
    }
}
