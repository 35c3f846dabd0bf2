/*
 * Static helpers that turn bytes and 16-bit words into int values, handling sign extension and
 * masking.
 */
package com.garberex.dicom.data;

/** contains static tools that convert bits in a standard and well-known way. */
public class BitTools {
    /**
     * Keeps only the low 16 bits and sign-extends them, so 0xFFFF gives -1 and 0x8000 gives
     * -32768.
     */
    public static int signToInt(int unsignedInt) {
        return (short) unsignedInt;
    }

    public static int unsignToInt(short signedShort) {
        return signedShort & 0xffff;
    }

    public static int unsignToInt(byte signedByte) {
        return signedByte & 0xff;
    }

    /**
     * Masking stops sign extension, so 0x12, 0x34 gives 0x1234 and 0xFF, 0xFF gives 65535, not -1.
     */
    public static int toInt(byte msb, byte lsb) {
        int msi = msb & 0xff;
        int lsi = lsb & 0xff;
        return (msi << 8) + lsi;
    }

    public static int twosComplement(int bytes, int nbits) {
        byte msb = (byte) ((bytes & 0xff00) >> 8);
        byte lsb = (byte) (bytes & 0xff);
        return twosComplement(msb, lsb, nbits);
    }

    /**
     * Sign-extends msb from its low nbits - 8 bits: for nbits 12, 0x0F, 0xFF gives -1 and 0x07,
     * 0xFF gives 2047.
     */
    public static int twosComplement(byte msb, byte lsb, int nbits) {
        int shift = 32 - (nbits - 8);
        int imsb = (msb << shift) >> shift;
        int ilsb = lsb & 0xff;
        return (imsb << 8) + ilsb;
    }
}
