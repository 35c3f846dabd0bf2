package com.garberex.dicom;

import com.garberex.dicom.charset.CharsetCoder;
import com.garberex.log.JdtLoggerFactory;

/**
 * The toolkit's settings and shared services: its logger factory, its text decoder, and how values
 * are read and given out.
 */
public final class Jdt {

    private static final JdtLoggerFactory LOGGER_FACTORY = new JdtLoggerFactory();
    private static final CharsetCoder CHARSET_CODER = new CharsetCoder();

    private Jdt() {
    }

    public static JdtLoggerFactory getJdtLoggerFactory() {
        return LOGGER_FACTORY;
    }

    public static CharsetCoder getCharsetCoder() {
        return CHARSET_CODER;
    }

    /**
     * False: a value cut short by the end of the data is an error, not a partial value.
     */
    public static boolean isReadIncompleteTag() {
        return false;
    }

    /**
     * False: a PN value is given out as a Person, not as its bytes.
     */
    public static boolean isPNAsByteArray() {
        return false;
    }

    /**
     * True: a DS value is given out as its text, which keeps its precision.
     */
    public static boolean isDSAsString() {
        return true;
    }
}
