package com.garberex.dicom;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the values of one element from its stored bytes, in Explicit VR Little Endian: runs of
 * bytes and the fixed-size values of a VR. It counts the bytes read since its beginning offset, or
 * since the last reset, for its error messages.
 */
public class SingleVRInputStream extends FilterInputStream {

    private long counter;

    SingleVRInputStream(InputStream in) {
        this(in, 0);
    }

    SingleVRInputStream(InputStream in, int beginOffset) {
        super(in);
        counter = beginOffset;
    }

    void resetCounter() {
        counter = 0;
    }

    int getTransferSyntax() {
        return UID.ExplicitVRLittleEndian;
    }

    void readFully(byte[] b) throws IOException {
        for (int off = 0; off < b.length; ) {
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException("end of value after " + counter + " bytes");
            }
            off += n;
            counter += n;
        }
    }

    void readFully(ByteArray b) throws IOException {
        for (int i = 0; i < b.arrays(); i++) {
            readFully(b.getArray(i));
        }
    }

    private int readUInt16() throws IOException {
        byte[] b = new byte[2];
        readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    int readUInt32() throws IOException {
        return readUInt16() | readUInt16() << 16;
    }

    long readUInt64() throws IOException {
        return (readUInt32() & 0xffffffffL) | (long) readUInt32() << 32;
    }

    /**
     * One value of a fixed-size VR: UL and SL as Long, US and XS as Integer, SS as Short, FL as
     * Float, FD as Double, AT as ATValue.
     */
    Object readFixed(int vrType) throws IOException {
        switch (vrType) {
            case 1:
                return readUInt32() & 0xffffffffL;
            case 19:
                return (long) readUInt32();
            case 3:
            case 21:
                return readUInt16();
            case 23:
                return (short) readUInt16();
            case 26:
                return Float.intBitsToFloat(readUInt32());
            case 20:
                return Double.longBitsToDouble(readUInt64());
            case 5:
                return new ATValue(readUInt16(), readUInt16());
            default:
                throw new IOException("no fixed-size value for VR " + DDictBase.getTypeName(vrType));
        }
    }
}
