/*
 * Reads one DICOM element value from the stream and returns it as a List whose contents depend on
 * the numeric VR type constant given to readVRValues. That method picks one of several readers.
 * Fixed-size numbers are read one by one through the base class. Raw bytes are kept whole, and
 * backslash-separated bytes are split into parts. Float and double arrays are decoded from 32- and
 * 64-bit words. Some types become a single ByteArray, which is byte-swapped for transfer syntax
 * 8195. All readers take bytes from the base class's stream, and the length passed in sets how
 * much each reads.
 */
package com.garberex.dicom;

import com.garberex.log.JdtLogger;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiVRInputStream extends SingleVRInputStream {
    /**
     * Used only to warn when a truncated value is kept instead of failing.
     */
    protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(MultiVRInputStream.class);
    /**
     * Separator between the values of a multi-valued element, split on in readMultiByteArray.
     */
    private static final byte DELIMITER = '\\'; // 0x5C
    /**
     * Caps the first allocation of byte buffers and of float and double arrays, so a large
     * declared length does not reserve all its memory before the data has been read.
     */
    private static final int CHUNK_SIZE = 8192;

    MultiVRInputStream(InputStream in) {
        super(in);
    }

    MultiVRInputStream(InputStream in, int beginoff) {
        super(in, beginoff);
    }

    /**
     * Reads num values of the given type through the single-value readFixed of the base class, in
     * stream order; a num of zero yields an empty list.
     */
    private List readFixed(int dicomType, long num) throws IOException {
        List values = new ArrayList();
        this.resetCounter();
        for (long i = 0; i < num; i++) {
            values.add(this.readFixed(dicomType));
        }
        return values;
    }

    /**
     * Lengths are cast to int right after this check, so a negative length, or one above
     * 2147483647 that would wrap to a negative int, is rejected here.
     */
    private static void checkLength(long len) throws IOException {
        if (len < 0 || len > Integer.MAX_VALUE) {
            throw new IOException("invalid value length: " + len);
        }
    }

    private byte[] readBytes(long len) throws IOException {
        checkLength(len);
        int size = (int) len;
        // Small values are read into one exactly sized array; larger ones are read in chunks, so
        // memory grows only as bytes actually arrive and a truncated stream fails before the full
        // declared size is allocated.
        if (size <= CHUNK_SIZE) {
            byte[] buffer = new byte[size];
            this.readFully(buffer);
            return buffer;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(CHUNK_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, CHUNK_SIZE);
            // Shrinks the last chunk to n so the whole-array read takes no bytes beyond the value;
            // for 20000 bytes the reads are 8192, 8192 and 3616.
            if (n < chunk.length) {
                chunk = new byte[n];
            }
            this.readFully(chunk);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns the value as one byte array without splitting, even if it contains backslashes.
     */
    private List readSingleByteArray(long len) throws IOException {
        List values = new ArrayList();
        byte[] buffer = this.readBytes(len);
        values.add(buffer);
        return values;
    }

    /**
     * Splits the value at each backslash: "AB\CD" gives "AB" and "CD", "AB\" gives "AB" and an
     * empty part, and a zero length gives one empty array.
     */
    private List readMultiByteArray(long len) throws IOException {
        List values = new ArrayList();
        byte[] buffer = this.readBytes(len);
        byte[] part;
        int offset = 0;
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == DELIMITER) {
                part = new byte[i - offset];
                System.arraycopy(buffer, offset, part, 0, part.length);
                values.add(part);
                offset = i + 1;
            }
        }
        // offset stays 0 only when no delimiter was found, and then the read buffer itself is
        // added instead of a copy.
        if (offset == 0) {
            values.add(buffer);
        } else {
            part = new byte[buffer.length - offset];
            System.arraycopy(buffer, offset, part, 0, part.length);
            values.add(part);
        }
        return values;
    }

    /**
     * Reads len bytes into one ByteArray and returns it as the list's only element.
     */
    private List readSingleValue(int dicomType, long len) throws IOException {
        ByteArray byteArray = new ByteArray(len);
        try {
            this.readFully(byteArray);
        } catch (EOFException ex) {
            // With incomplete-tag reading enabled, the EOF is logged and the partly filled
            // ByteArray is still returned; otherwise the exception propagates.
            if (!Jdt.isReadIncompleteTag()) {
                throw ex;
            }
            log.warn("encountered EOFException while reading OB,OW or UN. Proceeding with partially read data");
        }
        // big endian transfer syntax: swap words or long words into host order
        if (getTransferSyntax() == 8195) {
            if (dicomType == 24) {
                DicomUtils.swapWords(byteArray);
            } else if (dicomType == 30) {
                DicomUtils.swapLongWords(byteArray);
            }
        }
        List values = new ArrayList();
        values.add(byteArray);
        return values;
    }

    /**
     * Decodes len / 4 floats from 32-bit words; for len 10 that is 2 floats, and the 2 leftover
     * bytes are read and discarded.
     */
    private List readSingleOFValue(long len) throws IOException {
        checkLength(len);
        int count = (int) (len / 4);
        float[] floatArray = new float[Math.min(count, CHUNK_SIZE)];
        for (int i = 0; i < count; i++) {
            // Grows by doubling, capped at count, so the final array length is exactly count: for
            // 20000 floats the length goes 8192, 16384, 20000.
            if (i == floatArray.length) {
                floatArray = Arrays.copyOf(floatArray, (int) Math.min((long) count, 2L * floatArray.length));
            }
            floatArray[i] = Float.intBitsToFloat(this.readUInt32());
        }
        // Consumes trailing bytes that do not fill a whole word, so the stream ends after the
        // declared length.
        int remainder = (int) (len % 4);
        if (remainder > 0) {
            byte[] b = new byte[remainder];
            this.readFully(b);
        }
        List values = new ArrayList();
        values.add(floatArray);
        return values;
    }

    /**
     * Same as readSingleOFValue but with 8-byte words decoded to doubles; for len 20 that is 2
     * doubles and 4 discarded bytes.
     */
    private List readSingleODValue(long len) throws IOException {
        checkLength(len);
        int count = (int) (len / 8);
        double[] doubleArray = new double[Math.min(count, CHUNK_SIZE)];
        for (int i = 0; i < count; i++) {
            if (i == doubleArray.length) {
                doubleArray = Arrays.copyOf(doubleArray, (int) Math.min((long) count, 2L * doubleArray.length));
            }
            doubleArray[i] = Double.longBitsToDouble(this.readUInt64());
        }
        int remainder = (int) (len % 8);
        if (remainder > 0) {
            byte[] b = new byte[remainder];
            this.readFully(b);
        }
        List values = new ArrayList();
        values.add(doubleArray);
        return values;
    }

    /**
     * Chooses the reader from the type constant; for the fixed-size groups the element count is
     * len divided by the element size, so len 12 gives 3 values at 4 bytes or 6 values at 2 bytes.
     */
    List readVRValues(int dicomType, long len) throws IOException {
        switch (dicomType) {
            case 0:
                /* implicit */
            case 8:
                /* implicit */
            case 22:
                /* implicit */
            case 24:
                /* implicit */
            case 30:
                return this.readSingleValue(dicomType, len);
            case 29:
                return this.readSingleOFValue(len);
            case 31:
                return this.readSingleODValue(len);
            case 1:
                /* implicit */
            case 5:
                /* implicit */
            case 19:
                /* implicit */
            case 26:
                return this.readFixed(dicomType, (len / 4));
            case 3:
                /* implicit */
            case 21:
                /* implicit */
            case 23:
                return this.readFixed(dicomType, (len / 2));
            case 13:
                /* implicit */
            case 18:
                /* implicit */
            case 27:
                /* implicit */
            case 33:
                return this.readSingleByteArray(len);
            case 20:
                return this.readFixed(dicomType, (len / 8));
            case 2:
                /* implicit */
            case 4:
                /* implicit */
            case 6:
                /* implicit */
            case 7:
                /* implicit */
            case 9:
                /* implicit */
            case 11:
                /* implicit */
            case 12:
                /* implicit */
            case 14:
                /* implicit */
            case 15:
                /* implicit */
            case 16:
                /* implicit */
            case 17:
                /* implicit */
            case 28:
                /* implicit */
            case 32:
                return this.readMultiByteArray(len);
            default:
                assert false;
        }
        // because compiler supposes assert does not exist in production code...
        throw new Error("unknown DICOM VR type constant: " + dicomType);
    }
}
